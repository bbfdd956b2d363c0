/*
 * Shows the start screen, with links that switch MainActivity to the "Remote" or "Local" fragment
 * and change its title. Either the browse panel or the about panel is shown, chosen from a flag
 * that enableAboutContent must set before the view is created. The flag is read only in
 * onCreateView.
 */
package com.quarizo.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarizo.mobile.planning.MainActivity;
import com.quarizo.mobile.planning.R;

public class WelcomeFragment extends Fragment
{
    private View RootView;
    private boolean ShowAboutContent = false;
    
    public void onShowChangelogsPressed(){
    	
    }

    /**
     * Takes effect only if called before onCreateView, because the panels are chosen only when the
     * view is created.
     */
    public void enableAboutContent(boolean showAboutContent)
    {
        ShowAboutContent = showAboutContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        // The about panel starts hidden, so only the branch below can make it visible.
        RootView.findViewById(R.id.about_panel).setVisibility(View.GONE);

        // Display the appropriate panel
        if (ShowAboutContent) {
            RootView.findViewById(R.id.warning_message).setVisibility(View.GONE);
            RootView.findViewById(R.id.browse_panel).setVisibility(View.GONE);
            RootView.findViewById(R.id.about_panel).setVisibility(View.VISIBLE);
        } else {
            RootView.findViewById(R.id.mission_message).setVisibility(View.GONE);
            RootView.findViewById(R.id.about_panel).setVisibility(View.GONE);
        }

        // Online button callback
        TextView text = (TextView) RootView.findViewById(R.id.browse_online);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click's context is cast to MainActivity, so this fragment must be hosted by
                // that activity.
                MainActivity activity = (MainActivity)v.getContext();
                activity.showFragment("Remote");
                activity.changeActivityTitle("Online data");
            }
        });

        // Local button callback
        TextView text1 = (TextView) RootView.findViewById(R.id.browse_local);
        text1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity)v.getContext();
                activity.showFragment("Local");
                activity.changeActivityTitle("Local data");
            }
        });

        return RootView;
    }
}
