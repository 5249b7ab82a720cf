package stubs.server;

import org.junit.rules.ExternalResource;

/** JUnit rule for tests that reach the web APIs: {@code @ClassRule public static ReplacementServerRule server = new ReplacementServerRule();} */
public class ReplacementServerRule extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        ReplacementServer.start(); // once per JVM; stopped at JVM exit
    }
}
