package net.dalsaro.intellox;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Nothing is put into this map, so get returns the default 0 for every id and both tag checks
     * are skipped.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(0);

    /**
     * @return a list of data binders to be tried in order to inflate views.
     */
    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The returned mappers are tried in order; the base-adapters mapper is the only one
        // listed.
        List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * @param component The user defined component.
     * @param view      The view that was inflated by the inflater
     * @param layoutId  The layout id that was inflated.
     * @return {@code null}, as this mapper binds no layouts of its own.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // A layout listed in layoutIds needs a tag on its root view; one without a tag throws
        // instead of returning null.
        if (layoutIds.get(layoutId) > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    /**
     * @param component The user defined component.
     * @param views     The view hierarchy that was inflated by the inflater
     * @param layoutId  The layout id that was inflated.
     * @return {@code null}, as this mapper binds no layouts of its own.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // A null or empty array returns before views[0] is read.
        if (views == null || views.length == 0) {
            return null;
        }
        if (layoutIds.get(layoutId) > 0) {
            Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

}
