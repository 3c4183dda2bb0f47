/*
 * Robolectric UI tests for the page on tab 3, driven through the Screen helper by visible text.
 * They check that each of the twelve tool tiles opens its form and returns to the page on back.
 * They also cover saving a poster and a story, listing and reopening them from the local works
 * list, and exporting through a create-document request, including after the activity is recreated
 * mid-export. Further tests check that a pending works list never opens over another page, and
 * that voice and short-video tools produce exportable wav and mp4 files.
 */
package com.org.aksm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TechPageTest {
    /**
     * Screens and dialogs from one test would otherwise stay open into the next.
     */
    @After public void close() { Screen.closeAll(); }

    @Test public void eachToolTileOpensItsForm() {
        Screen screen = new Screen();
        screen.tab(3);
        // The page keeps the studio display it read, and shows the service line from the links.
        screen.await(() -> screen.shows("客服联系方式  客服邮箱 service@example.com")
                && screen.activity.getPreferences(Context.MODE_PRIVATE).getString("studio_display", "").contains("\"revision\":3"));
        // tiles and forms are parallel arrays: tile i must open forms[i]. The first five tiles use
        // their own forms, and the last seven all open TechEditor.
        String[] tiles = {"AI生图", "图生视频", "AI换脸", "AI脱衣", "AI小说", "海报生图", "照片风格", "动态短片", "照片拼图", "构图裁切", "AI配音", "故事手稿"};
        Class<?>[] forms = {CreativeForm.class, CreativeForm.class, FaceForm.class, CreativeForm.class, NovelForm.class,
                TechEditor.class, TechEditor.class, TechEditor.class, TechEditor.class, TechEditor.class, TechEditor.class, TechEditor.class};
        for (int i = 0; i < tiles.length; i++) {
            screen.tap(tiles[i]);
            // The tile's label is the failure message, so a wrong mapping names the tile at fault.
            assertEquals(tiles[i], forms[i], screen.top().getClass());
            // Each loop step must come back to TechPage, or the next tap would search a different
            // screen for its tile.
            screen.back();
            assertTrue(screen.top() instanceof TechPage);
        }
    }

    @Test public void posterAndStoryAreSavedReopenedAndExported() throws Exception {
        Screen screen = new Screen();
        screen.tab(3);
        screen.tap("海报生图");
        screen.tap("生成图片");
        // Generating with no photo chosen only shows this prompt and stays on the form.
        assertTrue(screen.shows("请选择照片，或使用示例素材"));
        screen.tap("使用示例素材");
        screen.type("为作品命名", "夜雨");
        screen.tap("生成图片");
        // Generation completes asynchronously, so the test waits for the result's export button
        // rather than checking at once.
        screen.await(() -> screen.shows("导出到文件"));
        // Two back presses return to the tech page, where the story tile is tapped next.
        screen.back();
        screen.back();

        screen.tap("故事手稿");
        screen.tap("保存故事手稿");
        // An empty story body is refused before anything is saved.
        assertTrue(screen.shows("请先填写故事正文"));
        screen.type("输入你的短剧故事或分场剧本", "雨夜重逢");
        screen.tap("保存故事手稿");
        screen.await(() -> screen.shows("导出到文件"));
        // The saved text is the tool name, a blank line, the body and a closing newline.
        assertTrue(screen.shows("故事手稿\n\n雨夜重逢\n"));
        screen.back();
        screen.back();

        // Newest first, and each row reopens its work.
        screen.tap("本机作品");
        // The story was never given a name, so its row's title is the tool name itself; rows are
        // matched by prefix because a time follows.
        String[] rows = {"故事手稿  ·  故事手稿  ·  ", "夜雨  ·  海报生图  ·  "};
        assertTrue(Screen.find(screen.top(), row -> row.startsWith(rows[0])) != null);
        screen.tap(Screen.find(screen.top(), row -> row.startsWith(rows[1])));
        screen.tap("导出到文件");
        ShadowActivity shadow = shadowOf(screen.activity);
        // Exporting asks for a create-document activity for result; its type and suggested file
        // name come from the reopened poster.
        Intent create = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("image/png", create.getType());
        assertEquals("夜雨.png", create.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(screen.activity.getCacheDir(), "export.png");
        // Answering with a file URI in the cache makes the page write the work into that file.
        shadow.receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The copy runs in the background, so the test waits until the file has content.
        screen.await(() -> target.length() > 0);
        Bitmap exported = BitmapFactory.decodeFile(target.getPath());
        // The exported image keeps the poster's 720 by 1080 size.
        assertEquals(720, exported.getWidth());
        assertEquals(1080, exported.getHeight());

        // The app is recreated while the document creator is open; the chosen place still gets the work.
        screen.tap("导出到文件");
        // The request is taken but not answered, so the picker is still open when the activity is
        // recreated.
        shadow.getNextStartedActivityForResult();
        MainActivity restored = screen.controller.recreate().get();
        Fragment files = restored.getFragmentManager().findFragmentByTag("tech-files");
        File again = new File(restored.getCacheDir(), "again.png");
        // The result is delivered to the recreated fragment tagged "tech-files", under its
        // internal id and request code 2. The fragment must still know which work to write.
        shadowOf(restored).internalCallDispatchActivityResult(ReflectionHelpers.getField(files, "mWho"), 2,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(again)));
        // Matching the first export's length shows the same poster bytes reached the new file.
        screen.await(() -> again.length() == target.length());
    }

    @Test public void localWorksOpenOnlyOnThePageTheyWereAskedFrom() {
        Screen screen = new Screen();
        // A signed-in viewer makes the page ask /auth/me before it can name the works folder.
        screen.loginAsViewer();
        screen.tab(3);
        // The user leaves for 我的 before /auth/me names the works folder.
        screen.click("本机作品");
        screen.tab(4);
        screen.await(() -> Screen.find(screen.top(), words -> words.startsWith("ID： ")) != null);
        // Time is pumped so the folder lookup can finish. ProfileHome must still be on top, since
        // the late answer may not open the list over another tab.
        for (int i = 0; i < 10; i++) screen.play(20);
        assertTrue(screen.top() instanceof ProfileHome);

        // From 我的作品's link, going back to 科技 drops the list too.
        screen.tab(3);
        screen.tap("我的作品");
        screen.click("本机作品");
        // Going back before the list arrives cancels it.
        screen.back();
        for (int i = 0; i < 20; i++) screen.play(20);
        // After the same wait, the tech page is still on top.
        assertTrue(screen.top() instanceof TechPage);
        screen.tap("我的作品");
        screen.tap("本机作品");
        // Asked for normally, the list opens and shows its empty notice, as this test saved
        // nothing.
        screen.await(() -> screen.shows("暂无本机作品"));
    }

    @Test public void voiceIsSynthesisedIntoALocalWork() {
        Screen screen = new Screen();
        screen.tab(3);
        screen.tap("AI配音");
        screen.type("输入要朗读的文字", "雨夜重逢，第一集。");
        // Picks one of the tone choices before synthesis.
        screen.tap("舒缓");
        screen.tap("合成配音");
        // The speech engine is created asynchronously after the tap, so the test waits for an
        // instance to exist.
        screen.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        // The device's speech engine: it comes up, takes the text, and reports the file done.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The text passed to the engine is checked only after its start-up has been reported as a
        // success.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("雨夜重逢，第一集。", engine.getLastSynthesizeToFileText());
        // The done callback carries the utterance id "tech-voice"; reporting it completes the work
        // and brings up the export button.
        engine.getUtteranceProgressListener().onDone("tech-voice");
        screen.await(() -> screen.shows("导出到文件"));
        screen.tap("导出到文件");
        // A voice work is exported as wav.
        assertEquals("audio/wav", shadowOf(screen.activity).getNextStartedActivityForResult().intent.getType());
    }

    @Test public void motionEncodesAShortVideo() {
        Screen screen = new Screen();
        screen.tab(3);
        screen.tap("动态短片");
        screen.tap("使用示例素材");
        screen.tap("生成短片");
        screen.await(() -> screen.shows("导出到文件"));
        screen.tap("导出到文件");
        Intent create = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        // The short film exports as mp4, and being unnamed, it is titled with the tool name.
        assertEquals("video/mp4", create.getType());
        assertEquals("动态短片.mp4", create.getStringExtra(Intent.EXTRA_TITLE));
    }
}
