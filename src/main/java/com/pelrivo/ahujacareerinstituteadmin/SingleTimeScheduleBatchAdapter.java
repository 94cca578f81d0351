/*
 * Lists the batches; each row shows a batch name and two session buttons. Tapping either button
 * opens SingleTimeScheduleStudentListActivity with the batch name, the batch id and a sessionId of
 * 1 or 2, depending on which button was pressed.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class SingleTimeScheduleBatchAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<SingleTimeScheduleBatchDetails> batchArrayList = new ArrayList<>();
    private LayoutInflater inflater;

    public SingleTimeScheduleBatchAdapter(Context c, ArrayList<SingleTimeScheduleBatchDetails> batchList) {
        this.context = c;
        // Keeps the caller's list by reference, so later changes to it show after
        // notifyDataSetChanged.
        this.batchArrayList = batchList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return batchArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return batchArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Final so both click listeners open the student list for this row's batch; because each
        // bind sets new listeners, a recycled row never launches its previous batch.
        final SingleTimeScheduleBatchDetails details=batchArrayList.get(i);
        if(view==null)
        {
            view=inflater.inflate(R.layout.single_time_schedule_batch_adapter,viewGroup,false);
            viewHolder=new ViewHolder();
            viewHolder.batchName=view.findViewById(R.id.single_time_schedule_batch_adapter_batchName);
            viewHolder.sessionOne=view.findViewById(R.id.single_time_schedule_batch_adapter_sessionOne);
            viewHolder.sessionTwo=view.findViewById(R.id.single_time_schedule_batch_adapter_sessionTwo);
            view.setTag(viewHolder);
        } else {
            viewHolder=(ViewHolder)view.getTag();
        }
        viewHolder.batchName.setText(details.batchName);
        viewHolder.sessionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(context,SingleTimeScheduleStudentListActivity.class);
                intent.putExtra("batchName",details.batchName);
                intent.putExtra("batchId",details.batchId);
                // The session number is fixed per button: sessionOne always sends 1 and sessionTwo
                // always sends 2.
                intent.putExtra("sessionId",1);
                context.startActivity(intent);
            }
        });
        viewHolder.sessionTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(context,SingleTimeScheduleStudentListActivity.class);
                intent.putExtra("batchName",details.batchName);
                intent.putExtra("batchId",details.batchId);
                intent.putExtra("sessionId",2);
                context.startActivity(intent);
            }
        });
        return view;
    }
}
