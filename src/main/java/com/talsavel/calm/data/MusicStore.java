/*
 * Caches the music catalogue in preferences through PrefsHelper: the whole model, one forum per
 * type code 1 to 6 under its own file/key pair, and a list of collected tracks. Sections are told
 * apart by name: those containing "Downloads"/"下载" hold downloaded albums, and those containing
 * "All"/"全部" hold the catalogue. When a fresh model is stored per type, the downloads kept in the
 * previously stored forum are carried over, minus ones whose file is gone, and are then removed
 * from the model's own forum object. Most lookups reload the forum by type on each call, wrap
 * single tracks as one-music albums and match albums by the id of their first music.
 */
package com.talsavel.calm.data;

import android.content.Context;
import android.text.TextUtils;

import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.bean.Forum;
import com.talsavel.calm.bean.Music;
import com.talsavel.calm.bean.RecommendMusic;
import com.talsavel.calm.bean.Section;
import com.talsavel.calm.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and the class keeps no fields, so every call goes back to PrefsHelper and
 * sees whatever was last saved.
 */
public class MusicStore {

    public static void saveAllMusics(Context context, AllMusicsModel model) {
        PrefsHelper.saveObject(context, model, "music_all_file", "music_all_key");
    }

    public static AllMusicsModel getAllMusics(Context context) {
        return (AllMusicsModel) PrefsHelper.loadObject(context, "music_all_file", "music_all_key");
    }

    /**
     * Requires model.forums to be non-null. Every forum of type 1 is stored under the same key, so
     * with two such forums the last one wins; the stored forum holds the merged downloads, while
     * the model's forum ends with null download lists.
     */
    public static void saveSleepForums(Context context, AllMusicsModel model) {
        for (Forum forum : model.forums) {
            if (forum != null && forum.type == 1) {
                saveSleepForum(context, pruneDownloadAlbums(context, forum, forum.type));
                // Runs after the save because pruneDownloadAlbums returned this same forum object,
                // not a copy; clearing nulls its download sections inside the model.
                clearDownloadAlbums(forum);
            }
        }
    }

    public static void saveSleepForum(Context context, Forum forum) {
        PrefsHelper.saveObject(context, forum, "sleep_file", "sleep_key");
    }

    public static Forum getSleepForum(Context context) {
        return (Forum) PrefsHelper.loadObject(context, "sleep_file", "sleep_key");
    }

    /**
     * Same flow as saveSleepForums but for type 2; the other per-type save*Forums methods differ
     * only in type code and key, except for the try in saveBodyRelaxForums.
     */
    public static void saveMeditateForums(Context context, AllMusicsModel model) {
        for (Forum forum : model.forums) {
            if (forum != null && forum.type == 2) {
                saveMeditateForum(context, pruneDownloadAlbums(context, forum, forum.type));
                clearDownloadAlbums(forum);
            }
        }
    }

    public static void saveMeditateForum(Context context, Forum forum) {
        PrefsHelper.saveObject(context, forum, "meditate_file", "meditate_key");
    }

    public static Forum getMeditateForum(Context context) {
        return (Forum) PrefsHelper.loadObject(context, "meditate_file", "meditate_key");
    }

    public static void saveMusicForums(Context context, AllMusicsModel model) {
        for (Forum forum : model.forums) {
            if (forum != null && forum.type == 3) {
                saveMusicForum(context, pruneDownloadAlbums(context, forum, forum.type));
                clearDownloadAlbums(forum);
            }
        }
    }

    public static void saveMusicForum(Context context, Forum forum) {
        PrefsHelper.saveObject(context, forum, "music_file", "music_key");
    }

    public static Forum getMusicForum(Context context) {
        return (Forum) PrefsHelper.loadObject(context, "music_file", "music_key");
    }

    public static void saveChildCourseForums(Context context, AllMusicsModel model) {
        for (Forum forum : model.forums) {
            if (forum != null && forum.type == 4) {
                saveChildCourseForum(context, pruneDownloadAlbums(context, forum, forum.type));
                clearDownloadAlbums(forum);
            }
        }
    }

    public static void saveChildCourseForum(Context context, Forum forum) {
        PrefsHelper.saveObject(context, forum, "childcourse_file", "childcourse_key");
    }

    public static Forum getChildCourseForum(Context context) {
        return (Forum) PrefsHelper.loadObject(context, "childcourse_file", "childcourse_key");
    }

    public static void saveMasterCourseForums(Context context, AllMusicsModel model) {
        for (Forum forum : model.forums) {
            if (forum != null && forum.type == 5) {
                saveMasterCourseForum(context, pruneDownloadAlbums(context, forum, forum.type));
                clearDownloadAlbums(forum);
            }
        }
    }

    public static void saveMasterCourseForum(Context context, Forum forum) {
        PrefsHelper.saveObject(context, forum, "mastercourse_file", "mastercourse_key");
    }

    /**
     * Unlike the other getters, any exception from loading or from the cast is printed and turned
     * into a null result.
     */
    public static Forum getMasterCourseForum(Context context) {
        Forum forum = null;
        try {
            forum = (Forum) PrefsHelper.loadObject(context, "mastercourse_file", "mastercourse_key");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return forum;
    }

    /**
     * The try covers the whole loop, so an exception stops processing of the remaining forums and
     * is only printed; the caller never sees it.
     */
    public static void saveBodyRelaxForums(Context context, AllMusicsModel model) {
        try {
            for (Forum forum : model.forums) {
                if (forum != null && forum.type == 6) {
                    saveBodyRelaxForum(context, pruneDownloadAlbums(context, forum, forum.type));
                    clearDownloadAlbums(forum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveBodyRelaxForum(Context context, Forum forum) {
        PrefsHelper.saveObject(context, forum, "bodyrelex_file", "bodyrelex_key");
    }

    public static Forum getBodyRelaxForum(Context context) {
        return (Forum) PrefsHelper.loadObject(context, "bodyrelex_file", "bodyrelex_key");
    }


    /**
     * Maps type codes 1 to 6 onto the per-type getters, and any other code returns null;
     * getAllOfflineAlbums and findAlbumTypeByMusicId walk this same range.
     */
    public static Forum getForumByType(Context context, int type) {
        Forum forum = null;
        switch (type) {
            case 1:
                forum = getSleepForum(context);
                break;
            case 2:
                forum = getMeditateForum(context);
                break;
            case 3:
                forum = getMusicForum(context);
                break;
            case 4:
                forum = getChildCourseForum(context);
                break;
            case 5:
                forum = getMasterCourseForum(context);
                break;
            case 6:
                forum = getBodyRelaxForum(context);
                break;
        }
        return forum;
    }

    /**
     * Counterpart of getForumByType; codes outside 1 to 6 fall through the switch and nothing is
     * written.
     */
    public static void saveForumByType(Context context, int type, Forum forum) {
        switch (type) {
            case 1:
                saveSleepForum(context, forum);
                break;
            case 2:
                saveMeditateForum(context, forum);
                break;
            case 3:
                saveMusicForum(context, forum);
                break;
            case 4:
                saveChildCourseForum(context, forum);
                break;
            case 5:
                saveMasterCourseForum(context, forum);
                break;
            case 6:
                saveBodyRelaxForum(context, forum);
                break;
        }
    }

    /**
     * Records a finished download for album.musics[mediaPosition] in the stored forum of this
     * type. The path is FileUtil.appDir + "/" + album.type + "/" + url, so type 3 and url "x.mp3"
     * give "<appDir>/3/x.mp3". The caller's Music object gets offlineUrl set and is added by
     * reference.
     */
    public static void saveOfflineMusic(Context context, int type, Album album, int mediaPosition, String url) {
        // The forum is loaded fresh, edited in place and written back whole at the end.
        Forum forum = getForumByType(context, type);
        if (forum != null) {
            for (Section section : forum.sections) {
                // The section loop does not stop after the first download section, so each
                // matching section gets its own new album.
                if (section.name.contains("Downloads") || section.name.contains("下载")) {
                    if (section.albums == null) {
                        section.albums = new ArrayList<Album>();
                    }
                    // Each existing download album met before a name match gets the new path
                    // written into any of its musics whose id equals the downloaded one; if the
                    // loop then returns, these in-memory edits are not saved.
                    for (Album downloaded : section.albums) {
                        if (downloaded.name.equals(album.name)) {
                            // album already downloaded: leave without saving
                            return;
                        }
                        if (downloaded != null && downloaded.musics != null && downloaded.musics.size() != 0) {
                            for (Music music : downloaded.musics) {
                                if (music.id == album.musics.get(mediaPosition).id) {
                                    music.offlineUrl = FileUtil.appDir + "/" + album.type + "/" + url;
                                }
                            }
                        } else {
                            // An earlier download album with a null or empty music list also ends
                            // the call without saving anything.
                            return;
                        }
                    }
                    // No name match: a new single-track album copies the source album's metadata,
                    // with isList 0 as for every wrapper album built in this class.
                    Album offlineAlbum = new Album();
                    offlineAlbum.isList = 0;
                    offlineAlbum.name = album.name;
                    offlineAlbum.author = album.author;
                    offlineAlbum.desctription = album.desctription;
                    offlineAlbum.coverImg = album.coverImg;
                    offlineAlbum.loadingColor = album.loadingColor;
                    offlineAlbum.createTime = album.createTime;
                    offlineAlbum.style = album.style;
                    offlineAlbum.moduleId = album.moduleId;
                    offlineAlbum.type = album.type;
                    offlineAlbum.musics = new ArrayList<Music>();
                    Music music = album.musics.get(mediaPosition);
                    music.offlineUrl = FileUtil.appDir + "/" + album.type + "/" + url;
                    offlineAlbum.musics.add(music);
                    section.albums.add(offlineAlbum);
                }
            }
        }
        // Also reached when the forum is null or has no download section; the unchanged, possibly
        // null, forum is then passed on to saveForumByType.
        saveForumByType(context, type, forum);
    }


    /**
     * Carries downloads from the stored forum of this type into newForum. Stored albums whose
     * first music's offlineUrl no longer exists as a file are dropped from the loaded copy, which
     * is not saved back, and the survivors of every download section are pooled. Example: old
     * sections keeping 2 and 1 albums give 3, and each download section of newForum is emptied and
     * refilled with those 3. Returns the same newForum object.
     */
    private static Forum pruneDownloadAlbums(Context context, Forum newForum, int type) {
        Forum forum = getForumByType(context, type);
        List<Album> downloadedAlbums = new ArrayList<Album>();
        if (forum != null) {
            for (Section section : forum.sections) {
                if (section.name.contains("Downloads") || section.name.contains("下载")) {
                    List<Album> albums = section.albums == null ? new ArrayList<Album>() : section.albums;
                    // Walks backwards so that remove does not shift entries not yet visited; each
                    // album needs at least one music.
                    for (int i = albums.size() - 1; i >= 0; i--) {
                        Album album = albums.get(i);
                        if (!FileUtil.fileExists(album.musics.get(0).offlineUrl)) {
                            albums.remove(album);
                        }
                    }
                    downloadedAlbums.addAll(albums);
                }
            }
        }
        if (newForum != null) {
            for (Section section : newForum.sections) {
                if (section.name.contains("Downloads") || section.name.contains("下载")) {
                    if (section.albums == null) {
                        section.albums = new ArrayList<Album>();
                    }
                    List<Album> albums = section.albums;
                    // Any downloads that came with newForum are discarded in favour of the stored
                    // ones.
                    albums.clear();
                    albums.addAll(downloadedAlbums);
                }
            }
        }
        return newForum;
    }

    /**
     * Returns the first album, across the download sections of types 1, 2, 3, 5 and 6, whose first
     * music has this id and whose file still exists; null otherwise.
     */
    public static Album getOfflineAlbumByMusicId(Context context, int musicId) {
        ArrayList<Album> list = getAllOfflineAlbums(context);
        if (list != null && list.size() > 0) {
            for (Album album : list) {
                if (album != null && album.musics.get(0).id == musicId) {
                    if (FileUtil.fileExists(album.musics.get(0).offlineUrl)) {
                        return album;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Type 4 is skipped. The pruning only edits the loaded forums and nothing is saved, so missing
     * files are filtered out again on every call.
     */
    public static ArrayList<Album> getAllOfflineAlbums(Context context) {
        ArrayList<Album> list = new ArrayList<Album>();
        for (int i = 1; i < 7; i++) {
            if (i != 4) {
                Forum forum = getForumByType(context, i);
                if (forum != null) {
                    for (Section section : forum.sections) {//gather all offline albums
                        if (section.name.contains("Downloads") || section.name.contains("下载")) {
                            List<Album> albums = section.albums == null ? new ArrayList<Album>() : section.albums;
                            for (int j = albums.size() - 1; j >= 0; j--) {
                                Album album = albums.get(j);
                                if (!FileUtil.fileExists(album.musics.get(0).offlineUrl)) {
                                    //drop albums whose downloaded file is gone
                                    albums.remove(album);
                                }
                            }
                            list.addAll(albums);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Sets the lists to null rather than empty; pruneDownloadAlbums and saveOfflineMusic recreate
     * a list when they find null.
     */
    private static void clearDownloadAlbums(Forum forum) {
        if (forum != null) {
            for (Section section : forum.sections) {
                if (section.name.contains("Downloads") || section.name.contains("下载")) {
                    section.albums = null;
                }
            }
        }
    }

    /**
     * Looks only in sections named All/全部, each of which must have a non-null albums list. The
     * search does not stop at a match: if several albums share the name, clear() leaves the musics
     * of the last one. A null or empty name, or no match, gives an empty list.
     */
    public static List<Music> getAllMusicsByAlbumName(Context context, int type, String albumName) {
        List<Music> list = new ArrayList<Music>();
        Forum forum = getForumByType(context, type);
        if (forum != null) {
            for (Section section : forum.sections) {
                if (section != null && (section.name.contains("All") || section.name.contains("全部"))) {
                    for (Album album : section.albums) {
                        if (album != null) {
                            if (!TextUtils.isEmpty(albumName) && albumName.equals(album.name)) {
                                list.clear();
                                list.addAll(album.musics);
                            }
                        }
                    }

                }
            }
        }
        return list;
    }

    /**
     * Same search as getAllMusicsByAlbumName but returns the stored album itself; with duplicate
     * names the last one wins.
     */
    public static Album getAlbumByName(Context context, int type, String albumName) {
        Album found = null;
        Forum forum = getForumByType(context, type);
        if (forum != null) {
            for (Section section : forum.sections) {
                if (section != null && (section.name.contains("All") || section.name.contains("全部"))) {
                    for (Album album : section.albums) {
                        if (album != null) {
                            if (!TextUtils.isEmpty(albumName) && albumName.equals(album.name)) {
                                found = album;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Rebuilds the collection from the given model rather than from the stored forums: each music
     * with isCollect 1 in an All/全部 section becomes a one-track album, with name, author, text,
     * images and time from the music and moduleId and type from its album. findAlbumByMusicId
     * skips ids already added, so a track listed in two albums appears once, under the first album
     * met. The result replaces the stored collection and is returned.
     */
    public static List<Album> buildCollectAlbums(Context context, AllMusicsModel model) {
        List<Album> collectAlbums = new ArrayList<Album>();
        for (Forum forum : model.forums) {
            if (forum != null) {
                for (Section section : forum.sections) {
                    if (section != null && (section.name.contains("All") || section.name.contains("全部"))) {
                        for (Album album : section.albums) {
                            if (album != null) {
                                for (Music music : album.musics) {
                                    if (music != null && music.isCollect == 1 && findAlbumByMusicId(collectAlbums, music.id) == null) {
                                        Album albumTmp = new Album();
                                        albumTmp.isList = 0;
                                        albumTmp.name = music.name;
                                        albumTmp.author = music.author;
                                        albumTmp.desctription = music.desctription;
                                        albumTmp.coverImg = music.coverImg;
                                        albumTmp.loadingColor = music.loadingColor;
                                        albumTmp.createTime = music.createTime;
                                        albumTmp.moduleId = album.moduleId;
                                        albumTmp.type = album.type;
                                        albumTmp.musics = new ArrayList<Music>();
                                        albumTmp.musics.add(music);
                                        collectAlbums.add(albumTmp);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        return saveCollectAlbums(context, collectAlbums);
    }

    /**
     * Overwrites the whole stored collection and returns the same list that was passed in.
     */
    public static List<Album> saveCollectAlbums(Context context, List<Album> list) {
        PrefsHelper.saveObject(context, list, "music_collect_file", "music_collect_key");
        return list;
    }

    /**
     * Linear search on the id of each album's first music, so every non-null album needs a
     * non-empty musics list; returns the first match.
     */
    public static Album findAlbumByMusicId(List<Album> list, int id) {
        for (Album album : list) {
            if (album != null && album.musics.get(0).id == id) {
                return album;
            }
        }
        return null;
    }

    /**
     * Unchecked cast of whatever is stored under the collect key; the callers in this class treat
     * null as an empty collection.
     */
    public static List<Album> getCollectAlbums(Context context) {
        return (List<Album>) PrefsHelper.loadObject(context, "music_collect_file", "music_collect_key");
    }

    /**
     * Filters on the wrapper album's own type, which buildCollectAlbums takes from the owning
     * album and toggleCollect resolves through findAlbumTypeByMusicId when that album is type 4.
     */
    public static List<Album> getCollectAlbumsByType(Context context, int type) {
        List<Album> albums = getCollectAlbums(context);
        List<Album> list = new ArrayList<Album>();
        if (albums == null) {
            return list;
        }
        for (Album album : albums) {
            if (album != null) {
                if (album.type == type) {
                    list.add(album);
                }
            }
        }
        return list;
    }

    /**
     * A stored entry counts only when its first music both has this id and still carries isCollect
     * 1.
     */
    public static Album getCollectedAlbumByMusicId(Context context, int musicId) {
        List<Album> list = getCollectAlbums(context);
        if (list == null) {
            list = new ArrayList<Album>();
        }
        for (Album album : list) {
            if (album != null) {
                if (album.musics.get(0).id == musicId && album.musics.get(0).isCollect == 1) {
                    return album;
                }
            }
        }
        return null;
    }

    /**
     * isCollect is the wanted state: 0 removes an existing entry and 1 adds one if absent.
     * Requesting the state already held changes nothing, but the list is saved back in every case.
     */
    public static void toggleCollect(Context context, Album album, int mediaPosition, int isCollect) {
        List<Album> collectAlbums = getCollectAlbums(context);
        Album collected = getCollectedAlbumByMusicId(context, album.musics.get(mediaPosition).id);
        if (collectAlbums == null) {
            collectAlbums = new ArrayList<Album>();
        }

        if (collected != null) {//已收藏
                // Scans from the end and removes only the first match found there.
                for (int i = collectAlbums.size() - 1; i >= 0; i--) {
                    Album stored = collectAlbums.get(i);
                    if (stored.musics.get(0).id == album.musics.get(mediaPosition).id && isCollect == 0) {
                        collectAlbums.remove(stored);
                        break;
                    }
                }
        } else {//未收藏
            if (isCollect == 1) {
                Music music = album.musics.get(mediaPosition);
                Album newAlbum = new Album();
                newAlbum.isList = 0;
                newAlbum.name = music.name;
                newAlbum.author = music.author;
                newAlbum.desctription = music.desctription;
                newAlbum.coverImg = music.coverImg;
                newAlbum.loadingColor = music.loadingColor;
                newAlbum.createTime = music.createTime;
                newAlbum.moduleId = music.moduleId;
                // Type 4 wrappers take the type of the first other forum holding this music id.
                // Example: music 42 found in an All section album of type 2 gives type 2, and not
                // found anywhere gives 4.
                if(album.type == 4) {
                    newAlbum.type = findAlbumTypeByMusicId(context, music.id);
                }else{
                    newAlbum.type = album.type;
                }
                newAlbum.musics = new ArrayList<Music>();
                // Marks the Music object from the caller's album itself, so that shared instance
                // also shows as collected.
                music.isCollect = 1;
                newAlbum.musics.add(music);
                collectAlbums.add(newAlbum);
            }

        }
        saveCollectAlbums(context, collectAlbums);
    }

    /**
     * Searches forums 1, 2, 3, 5 and 6 in that order and returns the type stored on the album
     * holding the music, not the loop index.
     */
    private static int findAlbumTypeByMusicId(Context context, int musicId) {
        for (int i = 1; i < 7; i++) {
            if (i != 4) {
                Forum forum = getForumByType(context, i);
                if (forum != null) {
                    for (Section section : forum.sections) {
                        if (section != null && (section.name.contains("All") || section.name.contains("全部"))) {
                            for (Album album : section.albums) {
                                if (album != null) {
                                    for (Music music : album.musics) {
                                        if (music != null && music.id == musicId) {
                                            return album.type;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return 4;
    }

    /**
     * Works on the flattened list from getAlbumsByType, so only tracks that pass its access check
     * are counted. Example: ids [7, 9, 12] with id 9 give a wrapper for 7, and id 7 gives null.
     * The loop goes on after a first-position match, so a repeat of the id later in the list can
     * still give a result.
     */
    public static Album getPrevAlbum(Context context, int type, int id) {
        List<Album> albums = getAlbumsByType(context, type);
        if (albums != null && albums.size() > 0) {
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).musics.get(0).id == id) {
                    if (i != 0) {
                        Music music = albums.get(i - 1).musics.get(0);
                        Album albumTmp = new Album();
                        albumTmp.isList = 0;
                        albumTmp.name = music.name;
                        albumTmp.author = music.author;
                        albumTmp.desctription = music.desctription;
                        albumTmp.coverImg = music.coverImg;
                        albumTmp.loadingColor = music.loadingColor;
                        albumTmp.createTime = music.createTime;
                        albumTmp.moduleId = music.moduleId;
                        albumTmp.type = type;
                        List<Music> list = new ArrayList<Music>();
                        list.add(albums.get(i - 1).musics.get(0));
                        albumTmp.musics = list;
                        return albumTmp;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Mirror of getPrevAlbum: with ids [7, 9, 12], id 9 gives a wrapper for 12 and id 12 gives
     * null.
     */
    public static Album getNextAlbum(Context context, int type, int id) {
        List<Album> albums = getAlbumsByType(context, type);
        if (albums != null && albums.size() > 0) {
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).musics.get(0).id == id) {
                    if (i != albums.size() - 1) {
                        Music music = albums.get(i + 1).musics.get(0);
                        Album albumTmp = new Album();
                        albumTmp.isList = 0;
                        albumTmp.name = music.name;
                        albumTmp.author = music.author;
                        albumTmp.desctription = music.desctription;
                        albumTmp.coverImg = music.coverImg;
                        albumTmp.loadingColor = music.loadingColor;
                        albumTmp.createTime = music.createTime;
                        albumTmp.moduleId = music.moduleId;
                        albumTmp.type = type;
                        List<Music> list = new ArrayList<Music>();
                        list.add(albums.get(i + 1).musics.get(0));
                        albumTmp.musics = list;
                        return albumTmp;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Flattens every All/全部 section of the type into one-track wrapper albums in catalogue order,
     * each with type set to the requested code. Access is decided per album, not per track: all of
     * an album's tracks are kept when its first music has isFree not 0 or the isSubscribed flag is
     * true, and all are dropped otherwise. Example: a 3-track album whose first track is free
     * yields 3 wrappers even if the other two are not free.
     */
    public static List<Album> getAlbumsByType(Context context, int type) {
        List<Album> list = new ArrayList<Album>();
        Forum forum = getForumByType(context, type);
        if (forum != null) {
            for (Section section : forum.sections) {
                if (section != null && (section.name.contains("全部") || section.name.contains("All"))) {
                    for (Album album : section.albums) {
                        if (album != null) {
                            for (Music music : album.musics) {
                                if (album.musics.get(0).isFree != 0 || PrefsHelper.getRelaxBoolean(context, "isSubscribed", false)) {
                                    Album albumTmp = new Album();
                                    albumTmp.isList = 0;
                                    albumTmp.name = music.name;
                                    albumTmp.author = music.author;
                                    albumTmp.desctription = music.desctription;
                                    albumTmp.coverImg = music.coverImg;
                                    albumTmp.loadingColor = music.loadingColor;
                                    albumTmp.createTime = music.createTime;
                                    albumTmp.moduleId = music.moduleId;
                                    albumTmp.type = type;
                                    List<Music> musics = new ArrayList<Music>();
                                    musics.add(music);
                                    albumTmp.musics = musics;
                                    list.add(albumTmp);
                                }
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Turns a recommendation into a one-track album with type -1 and moduleId 0, whose track
     * copies the recommendation's id and fields; null input gives null.
     */
    public static Album albumFromRecommend(RecommendMusic recommendMusic) {
        if (recommendMusic != null) {
            Album albumTmp = new Album();
            albumTmp.type = -1;
            albumTmp.isList = 0;
            albumTmp.name = recommendMusic.name;
            albumTmp.author = recommendMusic.author;
            albumTmp.coverImg = recommendMusic.coverImg;
            albumTmp.loadingColor = recommendMusic.loadingColor;
            albumTmp.createTime = recommendMusic.createTime;
            albumTmp.musics = new ArrayList<Music>();
            Music musicTmp = new Music();
            musicTmp.musicUrl = recommendMusic.musicUrl;
            musicTmp.name = recommendMusic.name;
            musicTmp.id = recommendMusic.id;
            musicTmp.author = recommendMusic.author;
            musicTmp.loadingColor = recommendMusic.loadingColor;
            musicTmp.desctription = recommendMusic.desctription;
            musicTmp.reader = recommendMusic.reader;
            musicTmp.composer = recommendMusic.composer;
            musicTmp.coverImg = recommendMusic.coverImg;
            musicTmp.createTime = recommendMusic.createTime;
            musicTmp.duration = recommendMusic.duration;
            musicTmp.isCollect = recommendMusic.isCollect;
            musicTmp.backgroundImg = recommendMusic.backgroundImg;
            musicTmp.isFree = recommendMusic.isFree;
            albumTmp.musics.add(musicTmp);
            albumTmp.moduleId = 0;
            return albumTmp;
        }
        return null;
    }

    /**
     * Wraps the track at index as a type -1 one-track album. The images are swapped: the album
     * cover takes the track's backgroundImg and the new track's backgroundImg takes the old
     * coverImg. Besides these, only duration, id, name and text are carried over, and index must
     * lie within the musics list.
     */
    public static Album albumFromMusicAt(Album oldalbum, int index) {
        if (oldalbum != null) {
            Album albumTmp = new Album();
            albumTmp.type = -1;
            albumTmp.isList = 0;
            albumTmp.name = oldalbum.musics.get(index).name;
            albumTmp.desctription = oldalbum.musics.get(index).desctription;
            albumTmp.coverImg = oldalbum.musics.get(index).backgroundImg;
            Music musicTmp = new Music();
            musicTmp.duration = oldalbum.musics.get(index).duration;
            musicTmp.backgroundImg = oldalbum.musics.get(index).coverImg;
            musicTmp.id = oldalbum.musics.get(index).id;
            musicTmp.name = oldalbum.musics.get(index).name;
            musicTmp.desctription = oldalbum.musics.get(index).desctription;
            List<Music> musicList = new ArrayList<Music>();
            musicList.add(musicTmp);
            albumTmp.musics = musicList;
            return albumTmp;
        }
        return null;
    }
}
