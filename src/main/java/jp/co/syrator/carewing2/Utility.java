/*
 * Lists the names of files in the app's private files directory that contain both "jpg" and the
 * given pattern, sorted as plain strings. An unreadable directory gives an empty list.
 */
package jp.co.syrator.carewing2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Utility {
    static List<String> getAllImageFromStorageWithPattern(Context context, String patter) {
        List<String> list = new ArrayList<String>();
        String[] files = context.getFilesDir().list();
        if (files != null) {
            for (String fileName : files) {
                // Substring match, so "jpg" anywhere counts, e.g. "a_jpg.txt".
                if (fileName.contains("jpg")) {
                    if (fileName.contains(patter)) {
                        list.add(fileName);
                    }
                }
            }
        }
        // String.compareTo is case-sensitive and character by character, so "img10.jpg" sorts
        // before "img2.jpg".
        Collections.sort(list, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        return list;
    }
}
