// Stand-in for the androidx.databinding runtime's DataBindingComponent: the component type passed to a DataBinderMapper.
package androidx.databinding;

public interface DataBindingComponent {
}
