// Stand-in for the androidx.databinding runtime's ViewDataBinding: the type a DataBinderMapper returns (no layout here uses data binding).
package androidx.databinding;

public abstract class ViewDataBinding {
}
