/*
 * Checks MusicStore, the local copy of the server's music catalogue, for navigation among a type's
 * tracks, downloaded tracks, and favourites. refresh fetches the catalogue and saves every forum
 * as the main screen does at start, and each test calls it first because the other lookups read
 * what it stored. A download is recorded against a file in the app folder and counts only while
 * that file exists.
 */
package com.talsavel.calm.player;

import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.bean.CollectRec;
import com.talsavel.calm.bean.Forum;
import com.talsavel.calm.bean.Section;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicStoreTest extends PlayerTestBase {

    /** Fetches the catalogue and stores it as MainActivity does at every start. */
    private AllMusicsModel refresh() throws Exception {
        AllMusicsModel model = answer(callback -> UserApi.getAllMusics(app, callback));
        MusicStore.saveAllMusics(app, model);
        MusicStore.saveSleepForums(app, model);
        MusicStore.saveMeditateForums(app, model);
        MusicStore.saveMusicForums(app, model);
        MusicStore.saveChildCourseForums(app, model);
        MusicStore.saveMasterCourseForums(app, model);
        MusicStore.saveBodyRelaxForums(app, model);
        return model;
    }

    /** Drops the album list of the forum's Downloads sections, as a catalogue may send them. */
    private static void noDownloadsList(Forum forum) {
        for (Section section : forum.sections) {
            // Only the album list is nulled; the section itself stays.
            if (section.name.equals("Downloads")) section.albums = null;
        }
    }

    /**
     * Lists the first track id of each album; an album with no tracks would throw here.
     */
    private static String ids(List<Album> albums) {
        List<Integer> ids = new ArrayList<>();
        for (Album album : albums) ids.add(album.musics.get(0).id);
        return ids.toString();
    }

    @Test
    public void navigationWalksTheFreeTracksOfATypeUnlessSubscribed() throws Exception {
        refresh();
        // Without a subscription only the free tracks 301, 303 and 304 of type 3 are listed.
        assertEquals("[301, 303, 304]", ids(MusicStore.getAlbumsByType(app, 3)));
        // Next from 301 skips 302 and lands on 303; previous from 304 likewise gives 303.
        assertEquals(303, MusicStore.getNextAlbum(app, 3, 301).musics.get(0).id);
        assertEquals(303, MusicStore.getPrevAlbum(app, 3, 304).musics.get(0).id);
        assertEquals("Low Tide", MusicStore.getNextAlbum(app, 3, 301).name);
        assertEquals(33, MusicStore.getPrevAlbum(app, 3, 304).moduleId);
        // The ends of the list have no neighbour, and 302, outside the free list, has none either.
        assertNull(MusicStore.getNextAlbum(app, 3, 304));
        assertNull(MusicStore.getPrevAlbum(app, 3, 301));
        assertNull(MusicStore.getNextAlbum(app, 3, 302));

        // The subscribed flag in the preferences opens all five tracks, so 302 now follows 301.
        PrefsHelper.saveRelaxBoolean(app, "isSubscribed", true);
        assertEquals("[301, 302, 303, 304, 305]", ids(MusicStore.getAlbumsByType(app, 3)));
        assertEquals(302, MusicStore.getNextAlbum(app, 3, 301).musics.get(0).id);
    }

    /** The catalogue, with Piano Dreams' track downloaded as the player saves it; gives the file. */
    private File downloadPianoDreams() throws Exception {
        refresh();
        // The file sits in the folder named after the type, under the track id, as the player
        // saves it.
        File track = new File(FileUtil.appDir + "/3/301.wav");
        track.getParentFile().mkdirs();
        track.createNewFile();
        // Records the file name for track 0 of the album; the lookup then gives the full path.
        MusicStore.saveOfflineMusic(app, 3, MusicStore.getAlbumByName(app, 3, "Piano Dreams"), 0, "301.wav");
        return track;
    }

    @Test
    public void downloadsCountWhileTheirFileLastsAndOutliveACatalogueRefresh() throws Exception {
        File track = downloadPianoDreams();
        assertEquals(track.getPath(), MusicStore.getOfflineAlbumByMusicId(app, 301).musics.get(0).offlineUrl);

        // A catalogue refresh must keep the recorded download.
        refresh();
        assertEquals("[301]", ids(MusicStore.getAllOfflineAlbums(app)));
        // Once the file is gone, the download stops counting in both the lookup and the list.
        track.delete();
        assertNull(MusicStore.getOfflineAlbumByMusicId(app, 301));
        assertTrue(MusicStore.getAllOfflineAlbums(app).isEmpty());

        // children's courses are never listed among the downloads
        File course = new File(FileUtil.appDir + "/4/401.wav");
        course.getParentFile().mkdirs();
        course.createNewFile();
        MusicStore.saveOfflineMusic(app, 4, MusicStore.getAlbumByName(app, 4, "Little Breaths"), 0, "401.wav");
        assertNull(MusicStore.getOfflineAlbumByMusicId(app, 401));
        course.delete();
    }

    @Test
    public void downloadsOutliveADownloadsSectionWithoutAnAlbumList() throws Exception {
        File track = downloadPianoDreams();

        // A fresh catalogue whose Downloads sections have no album list, saved over the stored
        // one, must keep the download.
        AllMusicsModel model = answer(callback -> UserApi.getAllMusics(app, callback));
        for (Forum forum : model.forums) noDownloadsList(forum);
        MusicStore.saveMusicForums(app, model);
        assertEquals("[301]", ids(MusicStore.getAllOfflineAlbums(app)));

        // a stored forum whose Downloads section has no list is listed and refreshed
        Forum meditate = MusicStore.getMeditateForum(app);
        noDownloadsList(meditate);
        MusicStore.saveMeditateForum(app, meditate);
        assertEquals("[301]", ids(MusicStore.getAllOfflineAlbums(app)));
        refresh();
        assertEquals("[301]", ids(MusicStore.getAllOfflineAlbums(app)));
        track.delete();
    }

    @Test
    public void favouritesComeFromTheServerForAUserAndToggleLocally() throws Exception {
        logIn("bea@relax.test");
        // The server records the favourite for the logged-in user; isCollect 1 confirms it.
        CollectRec liked = answer(callback -> UserApi.collectMusic(app, 12, 102, callback));
        assertEquals(1, liked.isCollect);

        // Favourites are built from the refreshed catalogue and the server's list, filed under
        // type 1 with module 12.
        MusicStore.buildCollectAlbums(app, refresh());
        assertEquals("[102]", ids(MusicStore.getCollectAlbumsByType(app, 1)));
        assertEquals(12, MusicStore.getCollectedAlbumByMusicId(app, 102).moduleId);
        assertTrue(MusicStore.getCollectAlbumsByType(app, 3).isEmpty());

        Album piano = MusicStore.getAlbumByName(app, 3, "Piano Dreams");
        // Last argument 1 adds the favourite and 0 removes it; the server's 102 stays listed
        // throughout.
        MusicStore.toggleCollect(app, piano, 0, 1);
        assertNotNull(MusicStore.getCollectedAlbumByMusicId(app, 301));
        assertEquals("[301]", ids(MusicStore.getCollectAlbumsByType(app, 3)));
        MusicStore.toggleCollect(app, piano, 0, 0);
        assertNull(MusicStore.getCollectedAlbumByMusicId(app, 301));
        assertEquals("[102]", ids(MusicStore.getCollectAlbumsByType(app, 1)));
    }
}
