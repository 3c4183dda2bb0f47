/*
 * Robolectric tests that pin down what TechOutput produces, in two groups. The first group feeds
 * small solid or half-and-half bitmaps through the static render method in each of its four modes,
 * "poster", "style", "collage" and "edit", with option indexes 0 to 2. It checks output sizes and
 * sampled pixels for each. The second group drives the file lifecycle against a temporary folder:
 * draft writes a hidden file, finish makes it visible to saved, and discard deletes it.
 */
package com.org.aksm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TechOutputTest {
    /**
     * TemporaryFolder gives each test a fresh empty directory, so saved(root) starts with no works
     * and nothing is left behind between runs.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A photo whose left half is red and right half blue. */
    private static Bitmap halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // For width 160, columns 0 to 79 are red and 80 to 159 are blue, so a horizontal mirror
        // must put blue at x 10 and red at x 150.
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) bitmap.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
        return bitmap;
    }

    private static Bitmap plain(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so any sampled point inside the output that still shows
        // the photo reads exactly this colour.
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test public void posterStylesFrameThePhotoInTheirColour() {
        // Accents are indexed by option. Whatever the photo's size, the poster is 720 by 1080, the
        // frame at (18, 500) takes the accent, and the centre at (360, 300) still shows the grey
        // photo.
        int[] accents = {0xffffcf31, 0xff8fd8ff, 0xffffa07a};
        for (int option = 0; option < 3; option++) {
            Bitmap poster = TechOutput.render("poster", plain(300, 200, Color.GRAY), null, option, "标题");
            assertEquals(720, poster.getWidth());
            assertEquals(1080, poster.getHeight());
            assertEquals(accents[option], poster.getPixel(18, 500));
            assertEquals(Color.GRAY, poster.getPixel(360, 300));
        }
    }

    @Test public void photoStylesTintWarmGreyOrSepia() {
        Bitmap photo = plain(40, 30, Color.rgb(120, 120, 120));
        int warm = TechOutput.render("style", photo, null, 0, "").getPixel(5, 5);
        // From a neutral grey of 120 on every channel, the warm tint must raise red above 120 and
        // lower blue below it.
        assertTrue(Color.red(warm) > 120 && Color.blue(warm) < 120);
        // A saturated input is used so that equal output channels prove the grey option removed
        // the colour, rather than a grey input passing through unchanged.
        int grey = TechOutput.render("style", plain(40, 30, Color.rgb(200, 40, 90)), null, 1, "").getPixel(5, 5);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.green(grey), Color.blue(grey));
        int sepia = TechOutput.render("style", photo, null, 2, "").getPixel(5, 5);
        // Sepia must order the channels red, then green, then blue, from highest to lowest.
        assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
    }

    @Test public void collageLaysTwoPhotosSideBySideStackedOrInset() {
        Bitmap first = plain(200, 100, Color.RED), second = plain(100, 100, Color.BLUE);
        // The widths add up to 200 plus 100, giving 300, and the shared height of 100 is kept, so
        // x 250 lies in the second photo's columns 200 to 299.
        Bitmap side = TechOutput.render("collage", first, second, 0, "");
        assertEquals(300, side.getWidth());
        assertEquals(100, side.getHeight());
        assertEquals(Color.BLUE, side.getPixel(250, 50));
        // The stack keeps the first photo's 200 width, and 300 is its 100 rows plus 200 more, so
        // (100, 200) falls in the blue lower part.
        Bitmap stacked = TechOutput.render("collage", first, second, 1, "");
        assertEquals(200, stacked.getWidth());
        assertEquals(300, stacked.getHeight());
        assertEquals(Color.BLUE, stacked.getPixel(100, 200));
        // The inset keeps the first photo's 200 width. The second photo covers (155, 65) near the
        // lower right, while (20, 20) still shows the first.
        Bitmap inset = TechOutput.render("collage", first, second, 2, "");
        assertEquals(200, inset.getWidth());
        assertEquals(Color.BLUE, inset.getPixel(155, 65));
        assertEquals(Color.RED, inset.getPixel(20, 20));
    }

    @Test public void editMirrorsOrCropsSquareOrUpright() {
        Bitmap photo = halves(160, 90);
        Bitmap mirrored = TechOutput.render("edit", photo, null, 0, "");
        assertEquals(Color.BLUE, mirrored.getPixel(10, 10));
        assertEquals(Color.RED, mirrored.getPixel(150, 10));
        Bitmap square = TechOutput.render("edit", photo, null, 1, "");
        // The square crop takes the shorter side: from 160 by 90 it gives 90 by 90.
        assertEquals(90, square.getWidth());
        assertEquals(90, square.getHeight());
        Bitmap upright = TechOutput.render("edit", photo, null, 2, "");
        // Option 2 turns the landscape 160 by 90 into a portrait 50 by 88.
        assertEquals(50, upright.getWidth());
        assertEquals(88, upright.getHeight());
        // The same input is rendered three times, so render must leave the caller's bitmap
        // unrecycled.
        assertFalse(photo.isRecycled());
    }

    @Test public void draftsStayHiddenUntilFinishedAndDiscardRemovesThem() throws Exception {
        File root = folder.getRoot();
        // The draft's file is written directly, yet saved must still report nothing until finish
        // is called.
        TechOutput draft = TechOutput.draft(root, "夜雨", "海报生图", "png");
        Files.write(draft.file.toPath(), new byte[]{1});
        assertTrue(TechOutput.saved(root).isEmpty());
        // finish returns a separate TechOutput. The check at the end shows the draft's own path is
        // gone afterwards.
        TechOutput first = draft.finish();
        // The 5 ms pause gives the next finished work a later time, so saved's order does not
        // hinge on a tie.
        Thread.sleep(5);
        TechOutput gone = TechOutput.draft(root, "废稿", "故事手稿", "txt");
        gone.discard();
        assertFalse(gone.file.exists());
        TechOutput second = TechOutput.draft(root, "重逢", "故事手稿", "txt").finish();
        List<TechOutput> saved = TechOutput.saved(root);
        // Only the two finished works count; the discarded draft does not appear.
        assertEquals(2, saved.size());
        assertEquals(second.file, saved.get(0).file);
        assertEquals("夜雨", saved.get(1).title);
        assertEquals("海报生图", saved.get(1).tool);
        // The time finish assigned is the one saved reads back.
        assertEquals(first.time, saved.get(1).time);
        assertFalse(draft.file.exists());
    }
}
