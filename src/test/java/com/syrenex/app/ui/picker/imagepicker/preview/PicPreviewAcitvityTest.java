/*
 * Drives PicPreviewAcitvity over one image group. Tapping select must refuse an item over the
 * dimension limit, over the file-size limit or past the count cap, and a second tap on an accepted
 * item must remove it. The activity takes its group from PickerManager at groupIndex and opens on
 * index, while SelectionManager holds the limits and the selection. The pager's current page
 * decides which item the select view acts on.
 */
package com.syrenex.app.ui.picker.imagepicker.preview;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syrenex.app.ui.picker.imagepicker.ImageItem;
import com.syrenex.app.ui.picker.imagepicker.PickerGroup;
import com.syrenex.app.ui.picker.imagepicker.PickerManager;
import com.syrenex.app.ui.picker.imagepicker.PickerMedia;
import com.syrenex.app.ui.picker.imagepicker.SelectionManager;
import com.syrenex.app.ui.picker.imagepicker.config.PickerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.xyouxi.cysh.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicPreviewAcitvityTest {

    @Test
    public void selectionObeysDimensionSizeAndCountLimits() throws Exception {
        PickerParams params = new PickerParams();
        // Here a minCount of 1 caps the selection at one item, as the count toast and the 1/1
        // confirm label below show.
        params.minCount = 1;
        params.maxImageDimension = 1000;
        params.maxImageSizeKb = 1024;
        // Both managers come from getInstance and keep state between tests, so they are reset and
        // cleared before the group is added.
        SelectionManager.getInstance().reset();
        SelectionManager.getInstance().configure(params);
        PickerGroup group = new PickerGroup();
        // Height 1001 is one over maxImageDimension, and this item is refused even though its file
        // does not exist.
        group.items.add(item("/tall.jpg", 800, 1001));
        group.items.add(item(PickerMedia.writeBytes("heavy.jpg", 1025), 800, 600));
        // Exactly 1024 KB and exactly 1000 x 1000 are accepted, so both limits are inclusive.
        group.items.add(item(PickerMedia.writeBytes("fine.jpg", 1024), 1000, 1000));
        // This fourth item is there to hit the count cap once item 2 is selected.
        group.items.add(item("/more.jpg", 10, 10));
        PickerManager.getInstance().getImageGroups().clear();
        PickerManager.getInstance().getImageGroups().add(group);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicPreviewAcitvity.class)
                .putExtra("groupIndex", 0).putExtra("index", 0);
        PicPreviewAcitvity preview = Robolectric.buildActivity(PicPreviewAcitvity.class, intent).setup().get();
        ViewPager pager = preview.findViewById(R.id.viewPager);
        View select = preview.findViewById(R.id.selectedRL);
        TextView confirm = preview.findViewById(R.id.confirmBtn);

        select.performClick();
        assertEquals("图片尺寸过大，不支持上传", ShadowToast.getTextOfLatestToast());
        pager.setCurrentItem(1);
        select.performClick();
        assertEquals("图片超过1.0M，不支持上传", ShadowToast.getTextOfLatestToast());
        pager.setCurrentItem(2);
        select.performClick();
        assertEquals("1", ((TextView) preview.findViewById(R.id.selectedCount)).getText().toString());
        assertEquals("确定 (1/1)", confirm.getText().toString());
        pager.setCurrentItem(3);
        select.performClick();
        assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
        pager.setCurrentItem(2);
        select.performClick();
        // Tapping the selected item again removes it, and the confirm label drops its count.
        assertEquals(0, SelectionManager.getInstance().getSelectedCount());
        assertEquals("确定", confirm.getText().toString());

        preview.onBackPressed();
        // Leaving after the selection changed returns dataChange true to the caller.
        assertTrue(shadowOf(preview).getResultIntent().getBooleanExtra("dataChange", false));
    }

    static ImageItem item(String path, int width, int height) {
        ImageItem item = new ImageItem();
        item.path = path;
        item.width = width;
        item.height = height;
        return item;
    }
}
