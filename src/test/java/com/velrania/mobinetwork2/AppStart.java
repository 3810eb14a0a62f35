/*
 * Launches MainActivity under Robolectric with native graphics. It prints the action-bar title and
 * subtitle, each tab with the selected one marked "[tab]", and the visible text of the scan page.
 * It then draws the window's decor view into a PNG. A rendering failure is caught and reported, so
 * the printed text still comes out.
 */
package com.velrania.mobinetwork2;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric: launches MainActivity, prints what its first screen
 * shows and writes a screenshot to target/. Run by the README's start command, not by the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = startMain();
        ActionBar actionBar = main.getActionBar();
        // The subtitle is appended as " - subtitle" only when one is set.
        System.out.println("== " + actionBar.getTitle() + (actionBar.getSubtitle() == null ? "" : " - " + actionBar.getSubtitle()));
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            System.out.println((actionBar.getSelectedNavigationIndex() == i ? "[tab] " : " tab  ") + actionBar.getTabAt(i).getText());
        }
        // page throws an AssertionError if the pager has not created the scan fragment.
        print(page(main, ScanFragment.class).getView());

        View screen = main.getWindow().getDecorView();
        try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            System.out.println("screenshot: target/start-screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("no screenshot where native graphics don't run: " + e);
        }
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so recursion stops there. Text views are printed
        // and not descended into.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
