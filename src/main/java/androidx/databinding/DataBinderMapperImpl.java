/*
 * Picks the binding class for an inflated layout in two steps. First the layout resource id
 * becomes a small internal number through INTERNAL_LAYOUT_ID_LOOKUP. Then the root view's tag must
 * equal the expected string before the binding is built. getLayoutId runs the other way, from tag
 * back to resource id, and convertBrIdToString names variable ids. Both read tables kept in nested
 * holder classes, so each table is built only when it is first read.
 */
package androidx.databinding;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import cn.xyouxi.cysh.R;

import com.syrenex.app.databinding.DialogButtonTwoBinding;
import com.syrenex.app.databinding.FragmentPreviewVideoBinding;

import java.util.HashMap;

/**
 * The mapper DataBindingUtil loads by this name, written as the data binding compiler writes it:
 * it maps each data-bound layout, and the root tag the layout carries ("layout/<name>_0"), to its
 * binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Internal numbers start at 1 because SparseIntArray.get gives 0 for a missing key, and
     * getDataBinder treats 0 as an unmapped layout.
     */
    private static final int LAYOUT_DIALOGBTNTWO = 1;

    private static final int LAYOUT_FRAGMENTPREVIEWVIDEO = 2;

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_btn_two, LAYOUT_DIALOGBTNTWO);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_preview_video, LAYOUT_FRAGMENTPREVIEWVIDEO);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For example, an id that is neither mapped layout yields 0, so the switch is skipped and
        // null is returned.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // The tag is checked only for mapped layouts; an unmapped layout with no tag still
            // just returns null.
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_DIALOGBTNTWO: {
                    if ("layout/dialog_btn_two_0".equals(tag)) {
                        return new DialogButtonTwoBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_btn_two is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTPREVIEWVIDEO: {
                    if ("layout/fragment_preview_video_0".equals(tag)) {
                        return new FragmentPreviewVideoBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_preview_video is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    /**
     * Only layouts with a merge root bind several views; neither mapped layout has one.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // A tag that is not one of the two strings, such as "layout/dialog_btn_two_1", finds no
        // entry and gives 0.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only id 0 has a name; any other id gives null.
        return InnerBrLookup.sKeys.get(localId);
    }

    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(1);

        static {
            sKeys.put(0, "_all");
        }
    }

    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

        static {
            sKeys.put("layout/dialog_btn_two_0", R.layout.dialog_btn_two);
            sKeys.put("layout/fragment_preview_video_0", R.layout.fragment_preview_video);
        }
    }
}
