package com.pelrivo.ahujacareerinstituteadmin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Lists the files attached on the notes screen: serial number, file name and a delete icon. The
 * delete icon removes that path from the caller's list, so the caller sends what is left.
 */
public class SendNotesAttachmentAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> attachmentFiles;
    private LayoutInflater inflater;

    public SendNotesAttachmentAdapter(Context context, ArrayList<String> attachmentFiles) {
        this.context = context;
        this.attachmentFiles = attachmentFiles;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return attachmentFiles.size();
    }

    @Override
    public Object getItem(int i) {
        return attachmentFiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.send_notes_attachment_adapter, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.attachmentSrNo = view.findViewById(R.id.send_notes_attachment_adapter_srNo);
            viewHolder.attachmentFileName = view.findViewById(R.id.send_notes_attachment_adapter_fileName);
            viewHolder.attachmentDelete = view.findViewById(R.id.send_notes_attachment_adapter_delete);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        String path = attachmentFiles.get(i);
        viewHolder.attachmentSrNo.setText(String.valueOf(i + 1));
        // Only the part after the last slash is shown, e.g. "/sdcard/Docs/a.pdf" shows "a.pdf".
        viewHolder.attachmentFileName.setText(path.substring(path.lastIndexOf("/") + 1));
        viewHolder.attachmentDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachmentFiles.remove(i);
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
