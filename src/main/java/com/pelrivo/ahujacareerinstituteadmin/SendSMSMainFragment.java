/*
 * Hosts two tabs that swap a child fragment in one frame layout: sending an SMS and SMS history.
 * The send tab is shown first. Each tap replaces the frame's content and gives the chosen tab the
 * selectedtab background and the other the unselectedtab one.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SendSMSMainFragment extends Fragment{

    /**
     * Both child fragments are created with this fragment and the same instances are reused on
     * every tab switch.
     */
    SendSMSFragment sendSMSFragment = new SendSMSFragment();
    SMSHistoryFragment smsHistoryFragment = new SMSHistoryFragment();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Lets this fragment take part in the activity's options menu.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.send_sms_main_fragment, container, false);
        final TextView sendSMSTab = view.findViewById(R.id.send_sms_main_fragment_sendSMSTab);
        final TextView SMSHistoryTab = view.findViewById(R.id.send_sms_main_fragment_SMSHistoryTab);
        // Shows the send tab on every view creation, whichever tab was chosen before.
        getChildFragmentManager().beginTransaction().replace(R.id.send_sms_main_fragment_frameLayout, sendSMSFragment).commit();
        sendSMSTab.setBackgroundResource(R.drawable.selectedtab);
        SMSHistoryTab.setBackgroundResource(R.drawable.unselectedtab);
        sendSMSTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getChildFragmentManager().beginTransaction().replace(R.id.send_sms_main_fragment_frameLayout, sendSMSFragment).commit();
                sendSMSTab.setBackgroundResource(R.drawable.selectedtab);
                SMSHistoryTab.setBackgroundResource(R.drawable.unselectedtab);
            }
        });

        SMSHistoryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getChildFragmentManager().beginTransaction().replace(R.id.send_sms_main_fragment_frameLayout, smsHistoryFragment).commit();
                sendSMSTab.setBackgroundResource(R.drawable.unselectedtab);
                SMSHistoryTab.setBackgroundResource(R.drawable.selectedtab);
            }
        });
        return view;
    }
}
