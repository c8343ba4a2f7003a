/*
 * Provides sample content for the app: mockPrograms builds fixed Program objects in memory, and
 * copyAssetVideos copies the bundled video assets into the app directory and lists the .mp4 files
 * found there. The two methods are static and share no state.
 */
package com.talsavel.calm.bean;

import android.content.Context;

import com.talsavel.calm.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Describe:模拟数据
 * <p>
 */
public class DataMonitor {

    /**
     * Returns 11 separate Program instances with identical field values, including the same id, so
     * anything keyed by id sees them as one program.
     */
    public static List<Program> mockPrograms(){
        List<Program> programList = new ArrayList<>();
        Program program;
        for(int i=0;i<11;i++){
            program = new Program();
            program.id = "pwuhtPTI87";
            program.variant_id = "variant_id";
            program.title = "The River Wild";
            program.description = "Tonight, drift off to the calming sounds of soothing jazz and historic riverboats as you journey across the famed Mississippi River.";
            program.author = "Phoebe Smith";
            program.free = false;
            program.meditation_type = "sleep";
            program.position = 128;
            program.is_new = false;
            program.background_image = "https://assets.calm.com/6f611e8eae5c874c783dc657703b81ea.jpeg";
            program.titled_background_image = "https://assets.calm.com/5754b85a9b18012ad7114e5cb211f8bd.jpeg";
            program.is_coming_soon = false;
            program.narrator = "https://assets.calm.com/5754b85a9b18012ad7114e5cb211f8bd.jpeg";
            program.narrator_image = "https://assets.calm.com/470ef6e0e6cb1c7a0ca52cc1c81cb127.png";
            program.image = "https://assets.calm.com/7b4bcb4fd3dbf6f1fa19da5cfc3a75ff.png";

            // A new Guide and a new guides list on each pass keep programs from sharing a Guide,
            // so changing one program's guide leaves the other ten untouched.
            Guide guide = new Guide();
            guide.id = "uRJuQT5w2-";
            guide.variant_id = "VtLSjoBcyG";
            guide.position = 0;
            guide.title = "The River Wild";
            guide.narrator_id = "3_DQDYmn9R";
            guide.short_title = "The River Wild";
            guide.program_variant_id = "8gCeQYlAIs";
            guide.free = false;
            guide.is_trailer = false;
            guide.type = "audio";
            guide.file = "https://assets.calm.com/13dd445fcfea573f26d4d22b4cf3c8ce.wav";
            guide.file_size = 585139330;
            guide.fingerprint = "2a16a37f670f93c5f2b22f61d6d00666";
            guide.duration = 2000.14727f;

            List<Guide> guides = new ArrayList<>();
            guides.add(guide);
            program.guides = guides;
            programList.add(program);
        }

        return programList;
    }

    /**
     * Copies first and then lists the whole target folder, so .mp4 files left there by earlier
     * calls are returned as well.
     */
    public static List<String> copyAssetVideos(Context context){
        List<String> list = new ArrayList<>();

        //assets中的视频文件复制到appdir/video中
        File toFolder = new File(FileUtil.appDir + "/" + "video");
        FileUtil.copyAssets(context,"video",toFolder.getAbsolutePath());

        String[] files = toFolder.list();
        // File.list gives null when the folder is missing or cannot be read, and that case becomes
        // an empty list here.
        if (files == null){
            return list;
        }
        String path;
        for (int i = 0; i < files.length; i++) {
            path = files[i];
            // The suffix test is case-sensitive: with the files intro.mp4, clip.MP4 and notes.txt,
            // only intro.mp4 is returned, as an absolute path under the video folder.
            if (path.endsWith(".mp4")){
                list.add(toFolder.getAbsolutePath()+"/"+path);
            }

        }

        return list;
    }
}
