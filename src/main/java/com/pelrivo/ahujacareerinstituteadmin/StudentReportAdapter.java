/*
 * Feeds a ListView with one row per StudentReportDetails, showing an initial, the capitalised name
 * and the phone number. Tapping the name or the info icon opens a dialog that lists the student's
 * guardians from three parallel lists, and each call icon hands a number to the phone dialer.
 * EveryFirstLetterCapital formats both student and guardian names. The adapter stores the list it
 * is given by reference, so getCount and getView read whatever that list holds at the time.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class StudentReportAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<StudentReportDetails> studentReportDetailsArray;

    public StudentReportAdapter(Context context, ArrayList<StudentReportDetails> studentReportDetailsArray)
    {
        this.context=context;
        this.studentReportDetailsArray=studentReportDetailsArray;
        inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return studentReportDetailsArray.size();
    }

    @Override
    public Object getItem(int i) {
        return studentReportDetailsArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the position as the id, since StudentReportDetails carries no id field of its
        // own.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final StudentReportDetails details=studentReportDetailsArray.get(position);
        // A new row is inflated on every call, and the recycled view passed in is replaced rather
        // than reused. Passing viewGroup with false gives the row its parent's layout params
        // without attaching it, which the ListView does itself.
        view=inflater.inflate(R.layout.student_report_adapter,viewGroup,false);

        TextView studentFirstCh=view.findViewById(R.id.student_report_adapter_studentFirstCh);
        TextView studentName=view.findViewById(R.id.student_report_adapter_studentName);
        TextView studentNumber=view.findViewById(R.id.student_report_adapter_studentNumber);
        final ImageView studentCall=view.findViewById(R.id.student_report_adapter_studentCall);
        final ImageView studentInfo=view.findViewById(R.id.student_report_adapter_studentInfo);

        // Shows the first character of the full name in upper case, so "ravi kumar" gives "R". The
        // name must not be empty, since substring(0,1) throws on an empty string; the fragment's
        // names always contain the spaces that join their parts.
        studentFirstCh.setText(details.studentName.substring(0,1).toUpperCase());

        studentName.setText(EveryFirstLetterCapital(details.studentName.toString()));

        // A number stored as the text "null" counts as missing. The row then shows "-" and the
        // call icon is removed, so a dial intent is never built from that text.
        if(!details.studentNumber.equals("null")) {
            studentNumber.setText(details.studentNumber);
        }else {
            studentNumber.setText("-");
            studentCall.setVisibility(View.GONE);
        }

        // Tapping the name opens the guardian dialog; the info icon further down builds the same
        // dialog with the same steps.
        studentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new Dialog and content view are made on each tap, so guardian rows added to
                // guardianLayout never pile up across repeated taps.
                final Dialog dialog=new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                View popView=inflater.inflate(R.layout.popup_student_more_info,null);
                dialog.setContentView(popView);

                LinearLayout guardianLayout=popView.findViewById(R.id.popup_student_more_info_guardianLayout);


                // The three lists are parallel: index k in each describes the same guardian,
                // because the fragment adds to all three together.
                final ArrayList<String> guardianName=details.guardianName;
                final ArrayList guardianNumber=details.guardianNumber;
                final ArrayList<String> guardianRole=details.guardianRole;

                // With no guardians a single no-data view is added instead of any rows.
                if(guardianName.size()<1)
                {
                    guardianLayout.addView(inflater.inflate(R.layout.no_data_found,null));
                }

                else
                {
                    for(int k=0;k<guardianName.size();k++)
                    {
                        View guardianDetails=inflater.inflate(R.layout.popup_student_guardian_details,null);
                        TextView guardianFName=guardianDetails.findViewById(R.id.popup_student_guardian_guardianName);
                        ImageView guardianCall=guardianDetails.findViewById(R.id.popup_student_guardian_guardianCall);
                        TextView guardianNum=guardianDetails.findViewById(R.id.popup_student_guardian_guardianNumber);
                        TextView guardianReletion=guardianDetails.findViewById(R.id.popup_student_guardian_guardianRelation);

                        // The same dismiss listener is set on this layout on every pass, so it
                        // ends up with one handler; it is only set when at least one guardian row
                        // exists.
                        RelativeLayout popupStudentLayout=popView.findViewById(R.id.popup_student_more_info_relativeView);

                        guardianFName.setText(EveryFirstLetterCapital(guardianName.get(k).toString()));
                        // toString is needed because guardianNumber is a raw ArrayList here, so
                        // get returns Object.
                        guardianNum.setText(guardianNumber.get(k).toString());

                        // Roles match exactly: "F" gives FATHER, "M" gives MOTHER, and anything
                        // else, including a lowercase "f" or an empty string, gives OTHER.
                        if(guardianRole.get(k).toString().equals("F"))
                        {
                            guardianReletion.setText("FATHER");
                        }

                        else if(guardianRole.get(k).toString().equals("M"))
                        {
                            guardianReletion.setText("MOTHER");
                        }

                        else
                        {
                            guardianReletion.setText("OTHER");
                        }

                        // Copies k into a final local so each row's listener keeps its own index;
                        // the second row's button dials guardianNumber.get(1), not the value k has
                        // after the loop.
                        final int guardianIndex=k;
                        guardianCall.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ACTION_DIAL opens the dialer with the number filled in and
                                // leaves placing the call to the user.
                                Intent callIntent=new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:"+guardianNumber.get(guardianIndex).toString()));
                                context.startActivity(callIntent);
                            }
                        });

                        popupStudentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        guardianLayout.addView(guardianDetails);
                    }
                }
                // Shown only after every guardian row has been added to the layout.
                dialog.show();
            }
        });

        // Only reachable when the number is not the text "null", since the icon is hidden
        // otherwise.
        studentCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent callIntent=new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:"+details.studentNumber.toString()));
                context.startActivity(callIntent);
            }
        });

        // The info icon opens the same guardian dialog as tapping the name.
        studentInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog=new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                View popView=inflater.inflate(R.layout.popup_student_more_info,null);
                dialog.setContentView(popView);

                LinearLayout guardianLayout=popView.findViewById(R.id.popup_student_more_info_guardianLayout);


                // As above, index k of these three lists describes one guardian.
                final ArrayList<String> guardianName=details.guardianName;
                final ArrayList guardianNumber=details.guardianNumber;
                final ArrayList<String> guardianRole=details.guardianRole;

                if(guardianName.size()<1)
                {
                    guardianLayout.addView(inflater.inflate(R.layout.no_data_found,null));
                }

                else
                {
                    for(int k=0;k<guardianName.size();k++)
                    {
                        View guardianDetails=inflater.inflate(R.layout.popup_student_guardian_details,null);
                        TextView guardianFName=guardianDetails.findViewById(R.id.popup_student_guardian_guardianName);
                        ImageView guardianCall=guardianDetails.findViewById(R.id.popup_student_guardian_guardianCall);
                        TextView guardianNum=guardianDetails.findViewById(R.id.popup_student_guardian_guardianNumber);
                        TextView guardianReletion=guardianDetails.findViewById(R.id.popup_student_guardian_guardianRelation);

                        RelativeLayout popupStudentLayout=popView.findViewById(R.id.popup_student_more_info_relativeView);

                        guardianFName.setText(EveryFirstLetterCapital(guardianName.get(k).toString()));
                        guardianNum.setText(guardianNumber.get(k).toString());

                        if(guardianRole.get(k).toString().equals("F"))
                        {
                            guardianReletion.setText("FATHER");
                        }

                        else if(guardianRole.get(k).toString().equals("M"))
                        {
                            guardianReletion.setText("MOTHER");
                        }

                        else
                        {
                            guardianReletion.setText("OTHER");
                        }

                        // Each row's listener keeps its own index, so each call icon dials its own
                        // guardian's number.
                        final int guardianIndex=k;
                        guardianCall.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent callIntent=new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:"+guardianNumber.get(guardianIndex).toString()));
                                context.startActivity(callIntent);
                            }
                        });

                        popupStudentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        // Rows are appended in list order, which is the order the fragment read
                        // the guardians in.
                        guardianLayout.addView(guardianDetails);
                    }
                }
                dialog.show();
            }
        });

        return view;
    }

    // Lower-cases the text and capitalises the first letter of every word
    public String EveryFirstLetterCapital(String data)
    {
        // foundLetter is true while inside a word. Only whitespace resets it, so letters after digits or
        // punctuation stay lowercase. For example, "o'BRIEN ann" becomes "O'brien Ann".
        boolean foundLetter=false;

        // Lower-casing first makes every letter after a word's first one end up lowercase, so
        // "RAVI" gives "Ravi".
        char []cha=data.toLowerCase().toCharArray();

        for(int k=0;k<cha.length;k++)
        {
            if(foundLetter==false && Character.isLetter(cha[k]))
            {
                cha[k]=Character.toUpperCase(cha[k]);
                foundLetter=true;
            }

            else if (Character.isWhitespace(cha[k]))
            {
                foundLetter=false;
            }
        }
        // Builds the result from the edited array; the input string itself is left unchanged.
        return String.valueOf(cha);
    }
}
