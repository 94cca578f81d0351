/*
 * Lets the user pick files from device storage and returns the picks to the calling screen. The
 * "selectFile" extra picks the mode: "galleryImage" queries MediaStore for image paths and shows
 * them in a grid, "galleryPDF" walks external storage recursively for .pdf files and shows them in
 * a list. Both fill galleryFiles, which the inner CustomGalleryAdapter shares and whose
 * index-keyed SparseBooleanArray records checked rows. Each toggle calls showSelectButton to
 * retitle the toolbar, and the select menu item returns the checked paths as one string in the
 * "selectedFileArray" extra with RESULT_OK.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

public class CustomGalleryActivity extends AppCompatActivity {

    /**
     * Created by one of the fetch methods before setupGalleryView, since the adapter keeps this
     * same list object.
     */
    private ArrayList<String> galleryFiles;
    protected ListView pdfListView;
    protected GridView gallaryGridView;
    protected Toolbar toolbar;
    private CustomGalleryAdapter customGalleryAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_gallery_activity);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        toolbar = findViewById(R.id.custom_gallery_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        gallaryGridView = findViewById(R.id.custom_gallery_activity_gridView);
        pdfListView = findViewById(R.id.custom_gallery_activity_listView);
        // The "selectFile" extra must be present. Any value other than the two handled sets up
        // neither view and leaves customGalleryAdapter null.
        if (getIntent().getExtras().getString("selectFile").equals("galleryImage")) {
            pdfListView.setVisibility(View.GONE);
            gallaryGridView.setVisibility(View.VISIBLE);
            TextView text = findViewById(R.id.custom_gallery_activity_emptyView);
            text.setText("No Image Avaliable");
            getSupportActionBar().setTitle("Select Image");
            // The fetch must run first, because setupGalleryView builds the adapter around the
            // galleryFiles list the fetch creates.
            fatchGalleryImage();
            setupGalleryView(getIntent().getExtras().getString("selectFile"));
            gallaryGridView.setEmptyView(findViewById(R.id.custom_gallery_activity_emptyView));
        } else if (getIntent().getExtras().getString("selectFile").equals("galleryPDF")) {
            pdfListView.setVisibility(View.VISIBLE);
            gallaryGridView.setVisibility(View.GONE);
            TextView text = findViewById(R.id.custom_gallery_activity_emptyView);
            text.setText("No PDF File Avaliable");
            getSupportActionBar().setTitle("Select PDF");
            fatchGalleryPDF();
            setupGalleryView(getIntent().getExtras().getString("selectFile"));
            pdfListView.setEmptyView(findViewById(R.id.custom_gallery_activity_emptyView));
        }
    }

    private void fatchGalleryImage() {
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        // Only the file path and id columns are read, ordered by _ID from highest to lowest;
        // managedQuery ties the cursor to this activity's lifecycle.
        Cursor cursor = managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,//selection
                null,//selectionArgs
                MediaStore.Images.Media._ID + " DESC");
        galleryFiles = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            File file = new File(cursor.getString(dataColumnIndex));
            // Only paths whose file still exists are kept, so MediaStore rows for removed files
            // are dropped.
            if (file.exists()) {
                galleryFiles.add(cursor.getString(dataColumnIndex));
            }
        }
    }

    private void fatchGalleryPDF() {
        // The search starts at the root of external storage and covers every readable folder
        // beneath it.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        galleryFiles = new ArrayList<>();
        getPDFFile(folder);
    }

    /**
     * Depth-first: each subfolder is searched as soon as it is met, before the remaining entries
     * of its parent. listFiles returns null for a folder it cannot read, which the check skips.
     * The match ignores case, e.g. "Notes.PDF" is included.
     */
    private void getPDFFile(File folder) {
        File[] fileArray = folder.listFiles();
        if (fileArray != null) {
            for (int i = 0; i < fileArray.length; i++) {
                if (fileArray[i].isDirectory()) {
                    getPDFFile((fileArray[i]));
                } else if (fileArray[i].getName().toLowerCase().endsWith(".pdf")) {
                    galleryFiles.add(fileArray[i].toString());
                }
            }
        }
    }


    /**
     * The same adapter class serves both modes; the type string decides whether it drives the grid
     * or the list.
     */
    private void setupGalleryView(String selectedFileType) {
        customGalleryAdapter = new CustomGalleryAdapter(CustomGalleryActivity.this, galleryFiles, selectedFileType);
        if (selectedFileType.equals("galleryImage")) {
            gallaryGridView.setAdapter(customGalleryAdapter);
        } else {
            pdfListView.setAdapter(customGalleryAdapter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.select_image_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_select_menu:
                // Paths come back in list order and are sent as ArrayList.toString text, e.g.
                // "[/sdcard/a.jpg, /sdcard/b.jpg]", so the receiver must split that string itself.
                ArrayList<String> arrayList = customGalleryAdapter.getCheckedItems();
                Intent intent = new Intent();
                intent.putExtra("selectedFileArray", arrayList.toString());
                setResult(Activity.RESULT_OK, intent);
                // The checked paths have already been copied into arrayList, so clearing the
                // shared list here does not affect the result.
                galleryFiles.clear();
                finish();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called after every toggle; e.g. three checked rows give the title "3 selected", and none
     * restores the mode's default title.
     */
    public void showSelectButton() {
        ArrayList arrayList = customGalleryAdapter.getCheckedItems();
        if (arrayList.size() > 0) {
            getSupportActionBar().setTitle(arrayList.size() + " selected");
        } else {
            if (getIntent().getExtras().getString("selectFile").equals("galleryImage")) {

                getSupportActionBar().setTitle("Select Image");
            } else if (getIntent().getExtras().getString("selectFile").equals("galleryPDF")) {
                getSupportActionBar().setTitle("Select PDF");
            }
        }
    }

    public class CustomGalleryAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> imageUrls;
        private DisplayImageOptions options;
        private String selectType;
        /**
         * Keyed by row position; rows never toggled read as false.
         */
        private SparseBooleanArray sparseBooleanArray;
        /**
         * Starts at 1 and goes up with each image pick, and a pick is allowed only while it is at
         * most 10: after 10 picks it is 11, so the eleventh is refused with a toast.
         */
        private int count=1;

        public CustomGalleryAdapter(Context context, ArrayList<String> arrItem, String selectType) {
            this.context = context;
            this.imageUrls = arrItem;
            this.selectType = selectType;
            sparseBooleanArray = new SparseBooleanArray();
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        /**
         * Walks every index, so checked paths come back in list order no matter when they were
         * ticked.
         */
        public ArrayList<String> getCheckedItems() {
            ArrayList<String> arrayList = new ArrayList<>();
            for (int i = 0; i < imageUrls.size(); i++) {
                if (sparseBooleanArray.get(i)) {
                    arrayList.add(imageUrls.get(i));
                }
            }
            return arrayList;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return imageUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_gallery_adapter, parent, false);
            }
            CardView cardViewImage = convertView.findViewById(R.id.custom_gallery_adapter_galleryView);
            CardView cardViewPDF = convertView.findViewById(R.id.custom_gallery_adapter_pdfView);
            if (selectType.equals("galleryImage")) {
                cardViewImage.setVisibility(View.VISIBLE);
                cardViewPDF.setVisibility(View.GONE);
                final ImageView image = convertView.findViewById(R.id.custom_gallery_adapter_image);
                final ImageView selectedIcon = convertView.findViewById(R.id.custom_gallery_adapter_view);
                final ImageView tick = convertView.findViewById(R.id.custom_gallery_adapter_tick);
                // The row's position is stored in the tag, and the click handler uses it as the
                // key into sparseBooleanArray.
                selectedIcon.setTag(position);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on a checked image unchecks it and lowers count; a tap on an
                        // unchecked one checks it only if the limit allows.
                        if (sparseBooleanArray.get(position)) {
                            count--;
                            sparseBooleanArray.put((Integer) selectedIcon.getTag(), false);
                            ((CustomGalleryActivity) context).showSelectButton();
                            selectedIcon.setVisibility(View.GONE);
                            tick.setVisibility(View.GONE);
                        } else {

                            if (count <= 10) {
                                count++;
                                selectedIcon.setVisibility(View.VISIBLE);
                                tick.setVisibility(View.VISIBLE);
                                sparseBooleanArray.put((Integer) selectedIcon.getTag(), true);
                                ((CustomGalleryActivity) context).showSelectButton();
                            } else {
                                Toast.makeText(context, "Can't upload more than 10 media items.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                // Recycled views carry the previous row's icons, so visibility is set again from
                // this row's stored state.
                if (sparseBooleanArray.get(position)) {
                    selectedIcon.setVisibility(View.VISIBLE);
                    tick.setVisibility(View.VISIBLE);
                } else {
                    selectedIcon.setVisibility(View.GONE);
                    tick.setVisibility(View.GONE);
                }
                ImageLoader.getInstance().displayImage("file://" + imageUrls.get(position), image, options);
            } else {
                cardViewImage.setVisibility(View.GONE);
                cardViewPDF.setVisibility(View.VISIBLE);
                TextView filename = convertView.findViewById(R.id.custom_gallery_adapter_fileName);
                // Keeps only the part after the last slash, e.g. "/storage/Docs/a.pdf" shows as
                // "a.pdf".
                String fileName = imageUrls.get(position).substring(imageUrls.get(position).lastIndexOf("/") + 1);
                CheckBox checkBox = convertView.findViewById(R.id.custom_gallery_adapter_check);
                filename.setText(fileName);
                // The tag is set before setChecked, so if a recycled view's listener fires during
                // setChecked it writes to this row's position, not the old one.
                checkBox.setTag(position);
                checkBox.setChecked(sparseBooleanArray.get(position));
                checkBox.setOnCheckedChangeListener(checkedChangeListener);
            }
            return convertView;
        }

        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The key is the position tagged on the checkbox in getView, so the stored state
                // follows the row, not the recycled view.
                sparseBooleanArray.put((Integer) buttonView.getTag(), isChecked);
                ((CustomGalleryActivity) context).showSelectButton();
            }
        };
    }
}
