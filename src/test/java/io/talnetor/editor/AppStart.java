package io.talnetor.editor;

import android.content.Intent;
import android.net.Uri;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): runs the app in Robolectric, its host here, as the launcher starts it, and
 * keeps its servers up for start.seconds so that they can be fetched. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String uri = System.getProperty("start.uri", "");

        if (!uri.isEmpty()) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }

        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, launch).setup();
        EditorActivity activity = controller.get();

        Uri loaded = Uri.parse(shadowOf(activity.<CustomWebView>findViewById(R.id.main_web_view)).getLastLoadedUrl());

        System.out.println("Asset server: " + loaded.getScheme() + "://" + loaded.getAuthority() + "/");
        System.out.println("Loaded: " + loaded);
        Thread.sleep(Long.getLong("start.seconds", 60) * 1000);
        controller.pause().stop().destroy();
    }
}
