/*
 * Shows a timetable as a list of batches, each holding a horizontal list of that batch's lectures.
 * The outer adapter binds one TimeTableDetails per batch and looks up its lectures in the
 * lectureDetails map under that entry's own batchName. On each bind it hands that lecture list to
 * a new TimeTableDataAdapter, which shows faculty, time, room and subject for each lecture.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class TimeTableAdapter extends RecyclerView.Adapter<TimeTableAdapter.ViewHolder> {

    private Context context;
    private ArrayList<TimeTableDetails> timeTableDetailsArrayList;

    public TimeTableAdapter(Context context, ArrayList<TimeTableDetails> timeTableDetailsArrayList) {
        this.context = context;
        this.timeTableDetailsArrayList = timeTableDetailsArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_table_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        TimeTableDetails timeTableDetails = timeTableDetailsArrayList.get(position);
        ArrayList<TimeTableDetails> timeTableData = new ArrayList<>();

        holder.batchName.setText(timeTableDetails.batchName);

        // The map must hold an entry for the row's own batchName; a missing key returns null and
        // the size() call below throws.
        timeTableData = timeTableDetails.lectureDetails.get(timeTableDetails.batchName);

        // Only counts above one use the plural: 3 gives "(3) Lectures", while 1 and 0 give "(1)
        // Lecture" and "(0) Lecture".
        if (timeTableData.size() > 1) {
            holder.totalLecture.setText("(" + timeTableData.size() + ") Lectures");
        } else {
            holder.totalLecture.setText("(" + timeTableData.size() + ") Lecture");
        }

        // A new inner adapter and layout manager are made on every bind, so a reused row never
        // keeps the previous batch's lectures.
        TimeTableDataAdapter timeTableDataAdapter = new TimeTableDataAdapter(context, timeTableData);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.lectureData.setLayoutManager(linearLayoutManager);
        holder.lectureData.setAdapter(timeTableDataAdapter);
    }

    @Override
    public int getItemCount() {
        return timeTableDetailsArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView batchName, totalLecture;
        public RecyclerView lectureData;

        public ViewHolder(View itemView) {
            super(itemView);

            batchName = itemView.findViewById(R.id.time_table_adapter_batchName);
            lectureData = itemView.findViewById(R.id.time_table_adapter_lectureData);
            totalLecture = itemView.findViewById(R.id.time_table_adapter_totalLecture);
        }
    }

    /**
     * An inner (non-static) class that keeps its own context and lecture list, one instance per
     * bound batch row.
     */
    public class TimeTableDataAdapter extends RecyclerView.Adapter<TimeTableDataAdapter.ViewHolder> {

        Context context;
        private ArrayList<TimeTableDetails> timeTableDataArray;

        public TimeTableDataAdapter(Context context, ArrayList<TimeTableDetails> timeTableDataArray) {
            this.context = context;
            this.timeTableDataArray = timeTableDataArray;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_table_data_adapter, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            TimeTableDetails lecture = this.timeTableDataArray.get(position);

            holder.facultyName.setText(lecture.facultyName);
            // Joined as "start to end", for example "09:00" and "10:00" show "09:00 to 10:00".
            holder.time.setText(lecture.startTime + " to " + lecture.endTime);
            holder.roomNo.setText(lecture.roomNo);
            holder.subjectName.setText(lecture.subjectName);
        }

        @Override
        public int getItemCount() {
            return timeTableDataArray.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView facultyName, time, roomNo, subjectName;

            public ViewHolder(View itemView) {
                super(itemView);

                facultyName = itemView.findViewById(R.id.time_table_adapter_facultyName);
                time = itemView.findViewById(R.id.time_table_adapter_time);
                roomNo = itemView.findViewById(R.id.time_table_adapter_roomNo);
                subjectName = itemView.findViewById(R.id.time_table_adapter_subjectName);
            }
        }
    }
}
