/*
 * Builds server URLs for the images of one connection through its file_get.php and finds the
 * matching JPEG files in the app's internal files directory. URL builders fill the AppCommon
 * format strings with yoteiId, tokkiNo and an image index, and getListUrlThumbNail repeats this
 * for indexes 0 to maxImg-1. Stored files are named "【connection】serviceId#tokkiNo", optionally
 * with "_N", plus ".jpg". getIndexFromFileName extracts N, and getAllImageFromStorage uses it to
 * sort.
 */
package jp.co.syrator.carewing2.utility;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.syrator.carewing2.AppCommon;

public class TokkiImageUtility {

    /**
     * Not final; used both to filter file names and to split off the extension.
     */
    public static String JPG_EXTENSION = ".jpg";


    public static String getTokkiImageRootUrl(int id){
        // The trailing "?" lets the format strings append the query directly.
        return AppCommon.getUrlRoot(id) + "file_get.php?";
    }

    public static String getThumbNailUrlPath(int id, String yoteiId, int tokkiNo, int index){
        // The three format arguments are always yoteiId, tokkiNo and index, in that order.
        return String.format(getTokkiImageRootUrl(id) + AppCommon.FORMAT_URL_THUMBNAIL ,yoteiId,tokkiNo,index);
    }

    public static String getOriginalUrlPath(int id, String yoteiId, int tokkiNo, int index){
        return String.format(getTokkiImageRootUrl(id) + AppCommon.FORMAT_URL_ORIGINAL,yoteiId,tokkiNo,index);
    }

    public static List<String> getListUrlThumbNail(int id, String yoteiId, int tokkiNo, int maxImg){
        List<String> result = new ArrayList<>();
        // A maxImg of 0 or less gives an empty list.
        for(int i = 0; i < maxImg; i ++){
           String path = getThumbNailUrlPath(id, yoteiId, tokkiNo, i);
           result.add(path);
        }
        return result;
    }

    public static List<String> getAllImageFromStorage(Context context, String connIndex, String serviceId, String tokkiNo){
        List<String> list = new ArrayList<>();
        File storageDir = context.getFilesDir();
        // File.list returns null when the directory cannot be read, which is why null is checked
        // below.
        String[] listFiles = storageDir.list();
        // Matches "【connIndex】serviceId#tokkiNo.jpg" and "…#tokkiNo_N.jpg", and not the files of
        // tokki 20 when tokkiNo is 2. The list is then ordered by the index after the last "_".
        String valueFind = "【" + connIndex + "】" + serviceId + "#" +tokkiNo;
        if(listFiles != null){
            for(String cn: listFiles){
                if(cn.contains(JPG_EXTENSION) && (cn.equals(valueFind + JPG_EXTENSION) || cn.startsWith(valueFind + "_"))){
                    list.add(cn);
                }
            }
        }

        // Example: "…#2.jpg" has index 0, "…#2_3.jpg" 3 and "…#2_1.jpg" 1, so the order is the
        // plain file, then _1, then _3.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String filename1, String filename2) {
                Integer index1 = getIndexFromFileName(filename1);
                Integer index2 = getIndexFromFileName(filename2);
                return index1.compareTo(index2);
            }
        });

        return list;
    }

    public static List<String> getImagesFromServiceId(Context context, String serviceId, int connId){
        // The brackets hold the connection id, then the service id follows. The result is
        // unsorted, in whatever order File.list returns.
        String valueFind = "【" + connId + "】" + serviceId + "#";
        List<String> list = new ArrayList<>();
        File storageDir = context.getFilesDir();
        String[] listFiles = storageDir.list();
        if(listFiles != null){
            for(String cn: listFiles){
                // Uses contains, so the pattern may occur anywhere in the name.
                if(cn.contains(JPG_EXTENSION) && cn.contains(valueFind)){
                    list.add(cn);
                }
            }
        }

        return list;
    }


    public static int getIndexFromFileName(String filename){
        // Example: "【0】A#2_3.jpg" keeps "【0】A#2_3", whose last "_" piece "3" gives 3; a name
        // without "_" leaves "【0】A#2", which fails to parse and gives 0.
        String[] split = filename.split(JPG_EXTENSION);
        String[] split2 = split[0].split("_");
        int pos = 0;
        try{
            pos = Integer.parseInt(split2[split2.length-1]);
        }catch (Exception ignored){
        }
        return pos;
    }
}
