/*
 * Base fragment that inflates the subclass's layout, forwards pause and resume to its presenter,
 * and owns a non-cancelable progress dialog created in onCreate and dismissed in onStop.
 */
package ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import mvp.BaseMvpFragment;

public abstract class PresenterFragment<V, P extends BasePresenter> extends BaseMvpFragment<V, P> {

    public final String tag = getClass().getSimpleName();
    private ProgressDialog progressDialog;
    private PresenterFragment parent;

    protected abstract int getLayoutId();

    /**
     * Expects onCreate to have run, since the dialog is created there.
     */
    public void hideProgress() {
        progressDialog.dismiss();
    }

    /**
     * False without a parent; otherwise the answer comes from the parent chain.
     */
    public boolean isLoading() { return parent != null && parent.isLoading(); }

    @Override
    @CallSuper
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
    }

    @Nullable
    @Override
    @CallSuper
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        // Pausing makes BasePresenter replace its a_2 container with a new one.
        if (getPresenter() != null)
            getPresenter().pause();
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        if (getPresenter() != null)
            getPresenter().resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideProgress();
    }
}
