/*
 * Lists the files attached to the current care recipient and opens one in ShowFileActivity when
 * its row is tapped. getFileList walks riyousyaFileDict in ascending key order, keeps only entries
 * whose subject_id equals the record's riyousya_id, and builds one row map per kept file. It also
 * fills listDispDatas with the kept keys in that same order, which is how the tap handler turns a
 * list position back into a dictionary entry. Before opening a file, the tap handler compares its
 * size with the free space in app storage.
 */
package jp.co.syrator.carewing2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TabFileFragment extends TabCommonFragment {

    private static final String TAG = "TabFileFragment";

    /**
     * Comes from the "connectid" argument and is passed on to ShowFileActivity as file_connect_id.
     */
    int mconnId = 0;

    /**
     * Position i in the ListView corresponds to listDispDatas.get(i); it is cleared and refilled
     * on each getFileList call so the two stay aligned.
     */
    List<Integer> listDispDatas = new ArrayList<Integer>();
    
    public static TabFileFragment newInstance(boolean editMode, int toId) {

        TabFileFragment fragment = new TabFileFragment();

        Bundle args = new Bundle();
        args.putBoolean("editmode", editMode);
        args.putInt("connectid", toId);

        fragment.setArguments(args);
        
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        restoreRecord();
        
        Bundle args = getArguments();

        if (args != null) {
            mconnId = args.getInt("connectid");
        }
        

        AppCommon.init(getActivity());
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tab_file, container, false);

        restoreRecord();

        SimpleAdapter adapter = getFileList(v);

        ListView listview = (ListView) v.findViewById(R.id.listView2);
        
        listview.setAdapter(adapter);

        // 行項目をタップしたときの処理
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Free space on the volume holding the app's internal files directory, which is
                // the same directory where getFileList looks for downloaded copies.
                long freeSize = new File(getActivity().getFilesDir().getPath()).getFreeSpace();

                int file_id = currentRecord.riyousyaFileDict.get(listDispDatas.get(position)).id;

                // file_size is stored as a string, so it is parsed here; a non-numeric value makes
                // Long.parseLong throw.
                long file_size = Long.parseLong(currentRecord.riyousyaFileDict.get(listDispDatas.get(position)).file_size);

                String file_name = currentRecord.riyousyaFileDict.get(listDispDatas.get(position)).original_filename;

                String file_type = currentRecord.riyousyaFileDict.get(listDispDatas.get(position)).mime_type;

                String file_descript = currentRecord.riyousyaFileDict.get(listDispDatas.get(position)).description;

                // Refuses to open the file when the device has fewer free bytes than the file's
                // recorded size.
                if (freeSize < file_size) {
                    Toast.makeText(view.getContext(), "端末のファイル保存容量が不足しているため、ファイルの取得ができません。", Toast.LENGTH_SHORT).show();

                } else {

                    Intent intent = new Intent(view.getContext(), ShowFileActivity.class);

                    intent.putExtra("file_id", file_id);
                    intent.putExtra("file_name", file_name);
                    intent.putExtra("file_type", file_type);
                    intent.putExtra("file_descript", file_descript);
                    intent.putExtra("file_size", file_size);
                    intent.putExtra("file_connect_id", mconnId);

                    // Request code 0; this class does not override onActivityResult.
                    startActivityForResult(intent, 0);
                }

            }
        });

        return v;

    }

    private SimpleAdapter getFileList(View view) {

        String filename;

        String description;

        String fileSize;

        List<Map<String, String>> fileShowList = new ArrayList<Map<String, String>>();
        // One scratch map is reused across the loop and copied for each row, so rows do not share
        // state.
        Map<String, String> itemMap = new LinkedHashMap<String, String>();

        List<Integer> keys = new ArrayList<Integer>(currentRecord.riyousyaFileDict.keySet());
        // Sorting the keys fixes the row order, and listDispDatas depends on that order.
        Collections.sort(keys);

        String path = getActivity().getFilesDir().getPath();

        listDispDatas.clear();

        for (int retKey : keys) {

            // ログインユーザのファイル情報のみ選択する
            if (currentRecord.riyousya_id == currentRecord.riyousyaFileDict.get(retKey).subject_id) {

                listDispDatas.add(retKey);


                fileSize = calcFileSize(Double.parseDouble(currentRecord.riyousyaFileDict.get(retKey).file_size));

                // Clearing also drops a "取得済み" flag left over from the previous row.
                itemMap.clear();
                filename = currentRecord.riyousyaFileDict.get(retKey).original_filename;
                description = currentRecord.riyousyaFileDict.get(retKey).description;

                itemMap.put("file_name", filename);
                itemMap.put("file_desc", description);
                itemMap.put("file_size", fileSize);

                String strFilePath = path + "/" + currentRecord.riyousyaFileDict.get(retKey).original_filename;

                File mf = new File(strFilePath);
                if (mf.exists()) {

                    // A local file is marked as already fetched only when its byte length matches
                    // the recorded size exactly; a partial copy gets no flag.
                    if (mf.length() == Long.parseLong(currentRecord.riyousyaFileDict.get(retKey).file_size)) {
                        itemMap.put("shutoku_flag", "取得済み");
                    }
                }

                fileShowList.add(new LinkedHashMap<String, String>(itemMap));

            }

        }

        // Rows without the "shutoku_flag" key leave that column empty.
        return new SimpleAdapter(
                view.getContext(),
                fileShowList,
                R.layout.show_file_list_two_column,

                new String[] { "file_name", "file_desc", "file_size", "shutoku_flag" },
                new int[] { R.id.item_main, R.id.item_sub, R.id.item_right1, R.id.item_right });
    }

    /**
     * Picks GB, MB or KB using 1024-based thresholds, and sizes below 1 MB are always shown in KB.
     * Examples: 1500 bytes gives 1.46484375, which becomes "1.5KB"; 100 bytes gives "0.1KB";
     * 3000000 bytes gives 2.86…, which becomes "2.9MB".
     */
    private String calcFileSize(double size) {
        String strUint;
        double dblMod = 1024;

        if (size >= Math.pow(1024, 3)) {
            dblMod = Math.pow(1024, 3);
            strUint = "GB";
        } else if (size >= Math.pow(1024, 2)) {
            dblMod = Math.pow(1024, 2);
            strUint = "MB";
        } else {
            dblMod = 1024;
            strUint = "KB";
        }

        double ret = Double.valueOf(String.valueOf(size / dblMod));
        // ROUND_UP rounds away from zero to one decimal, so a small non-zero size never shows as
        // 0.0.
        ret = new BigDecimal(String.valueOf(ret)).setScale(1, BigDecimal.ROUND_UP).doubleValue();

        return (String.valueOf(ret) + strUint);
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    boolean isNotEmptyRecord(boolean replace) {
        // The file tab holds no user input, so it never reports entered data.
        return false;
    }

    @Override
    void setServiceRecord(UserDataBase.ServiceData json) throws Exception {

    }

}
