package ui;

import k7.a_2;

import mvp.BaseMvpPresenter;

public abstract class BasePresenter extends BaseMvpPresenter {

    public final String tag = getClass().getSimpleName();
    private a_2 disposables = new a_2();

    /**
     * Pausing releases held work; resume starts nothing again, so new work must be added after
     * resuming.
     */
    public void pause() {
        clearDisposables();
    }

    public void resume() {
    }

    // Releases the current container unless already released, then starts a fresh one.
    protected void clearDisposables() {
        if (!disposables.c())
            disposables.a();
        disposables = new a_2();
    }
}
