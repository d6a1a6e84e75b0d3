/*
 * Drives the Audio464185 screen in Robolectric through a shared Host that opens the activity, runs
 * the services it starts, and reads its rows and dialogs. setUp opens the screen and keeps what
 * the first start reported. The tests then tap a row, pick a context menu entry, or run the
 * description dialog directly. Track tags come from ShadowMediaMetadataRetriever, registered under
 * the data source the screen will open.
 */
package com.telsaria.vegedream.frrrgshg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;

/** The jobs of the Audio464185 screen: a live stream, an asset with tags and a remote file. */
@RunWith(RobolectricTestRunner.class)
public class Audio464185Test {
    private Host host;
    private ActivityController<Audio464185> controller;
    private Audio464185 screen;
    private String firstStart;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        firstStart = open();
    }

    /**
     * A fresh controller is built and its activity kept before host.open drives it. This lets a
     * test reopen the screen and compare the new start report with the first.
     */
    private String open() throws Exception {
        controller = Robolectric.buildActivity(Audio464185.class);
        screen = controller.get();
        return host.open(controller);
    }

    /**
     * A retriever whose data source equals this source returns these values. Tags not registered
     * come back null, which TrackInfo turns into empty strings.
     */
    private static void tag(DataSource source, String artist) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
    }

    /**
     * Reads the info dialog's title, artist, album, year and description in display order, so one
     * list assertion checks the whole dialog.
     */
    private static List<String> tags() {
        return Arrays.asList(Host.info(R.id.title_text), Host.info(R.id.artist_text), Host.info(R.id.album_text),
                Host.info(R.id.year_text), Host.info(R.id.description_text));
    }

    @Test
    public void openExpandsAndSavesThenLoads() throws Exception {
        assertEquals("[Audio464185_PlaylistManager LOAD, Audio464185_PlaylistManager EXPAND]", firstStart);
        assertEquals(PlaylistStatus.SAVED, Audio464185_PlaylistManager.getStatus(screen));
        assertTrue(Host.describe(screen).startsWith("Morning Garden (3 tracks)\n  Garden Radio - The garden radio, live.\n"));
        controller.pause().stop().destroy();
        // Clearing the current playlist makes the second open read it back from storage. That
        // start reports only LOAD, and the list still has the three saved rows.
        Audio464185_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[Audio464185_PlaylistManager LOAD]", open());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tapPlaysTheRow() throws Exception {
        // Row 2 is the Evening track. The services must run before the player plays it and the
        // list marks it with a star.
        Host.row(screen, 2).performClick();
        host.runServices();
        assertTrue(host.player.isPlaying());
        assertEquals("Evening", host.player.getTrackTitle());
        assertTrue(Host.describe(screen).contains("* Evening"));
    }

    @Test
    public void trackInfoOfAStreamAnAssetAFileAndAFailure() throws Exception {
        // Holding one connection to the stream open, with a byte read, gives it a listener while
        // the info request runs. The try block closes the connection afterwards.
        try (InputStream listening = new URL(StandInServer.url("/stream")).openStream()) {
            listening.read();
            host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        }
        // The title text joins the track title and, after a blank line, the song the stream
        // reports.
        assertEquals("Garden Radio\n\nMorning in the garden", Host.info(R.id.title_text));
        assertTrue(Host.info(R.id.shoutcast_text).startsWith("Online\nListeners: "));

        // The asset's descriptor is told by its offset in the package, which every opening shares.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd("Audio464185/playlist_464185/morning.mp3");
        // The tags are registered under this asset's descriptor, start offset and length, matching
        // the screen's own opening of it.
        tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), "Vegedream");
        host.contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Morning", "Vegedream", "Garden Sounds", "2022", "Birds at sunrise."), tags());

        String evening = StandInServer.url("/media/evening.mp3");
        // The remote file's key is its URL with an empty header map.
        tag(DataSource.toDataSource(evening, new HashMap<String, String>()), "Dusk");
        host.contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Evening", "Dusk", "Garden Sounds", "2022", "Sounds of the garden at dusk."), tags());

        // An exception registered for the same source makes the retriever fail on it. The screen
        // then answers with a toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(evening, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        host.contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoWithoutTagsOpensAtTheTop() throws Exception {
        // Two hundred lines make the description long enough to scroll. The empty path and FILE
        // source give the dialog no tags to load.
        AudioItem notes = new AudioItem("Notes", String.join("\n", Collections.nCopies(200, "A line.")), "",
                AudioItem.Source.FILE);
        new Audio464185.ShowTitleAndDescription(screen, notes).run();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View info = dialog.findViewById(R.id.scrollview);
        info.scrollTo(0, 300);
        // The scroll is checked first, so the later 0 cannot come from a view that never moved.
        assertEquals(300, info.getScrollY());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        new Audio464185.ShowTitleAndDescription(screen, notes).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The view read from the first dialog is checked again, so the second showing must use
        // that same view, scrolled back to the top.
        assertEquals(0, info.getScrollY());
    }
}
