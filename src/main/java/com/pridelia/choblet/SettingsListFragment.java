/*
 * Shows the settings page: the user's total savings as a dollar amount, plus rows that open other
 * screens, the Play Store listing or a sign-out confirmation. onCreateView inflates the layout
 * into m_vwRoot, and every click handler takes its Context from that root view. Arguments stored
 * by newInstance are read back in onCreate. As an IPageFragment, this page returns false from
 * every show* query and ignores filter, area/type and showMap calls.
 */
package com.pridelia.choblet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridelia.choblet.location.GeofenceManager;

public class SettingsListFragment extends Fragment implements IPageFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Singleton reference taken when the fragment object is built; it supplies the savings total
     * and performs sign-out.
     */
    Choblet choblet = Choblet.getInstance();

    private String mParam1;
    private String mParam2;
    /**
     * Set in onCreateView; the click handlers read its Context, so they only work after inflation.
     */
    View m_vwRoot;

    private OnFragmentInteractionListener mListener;

    public SettingsListFragment() { // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsListFragment.
     */
    public static SettingsListFragment newInstance(String param1, String param2) {
        SettingsListFragment fragment = new SettingsListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments set here survive the fragment being recreated, and onCreate reads them back
        // under the same keys.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        m_vwRoot = inflater.inflate(R.layout.fragment_settings_list, container, false);

        // Defaults to 0 so a null or non-numeric total shows "$0.00"; any exception from parsing
        // is swallowed and the default stays.
        Float f_savings = 0f;
        try { f_savings = Float.parseFloat(choblet.getTotalSavings()); }
        catch (Exception e) { }

        TextView textTotalSavings = (TextView) m_vwRoot.findViewById(R.id.textTotalSaved);
        // Two-decimal formatting, e.g. a total of "12.5" shows "$12.50" and 3.456 shows "$3.46".
        textTotalSavings.setText(String.format("$%.2f", f_savings));

        // Each row opens its activity with an explicit intent built from the root view's Context.
        m_vwRoot.findViewById(R.id.itemHistory).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent i = new Intent(m_vwRoot.getContext(), TransactionHistoryActivity.class);
                startActivity(i);
            }
        });

        m_vwRoot.findViewById(R.id.itemLeaveComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(m_vwRoot.getContext(), ReportIssue.class);
                startActivity(i);
            }
        });

        m_vwRoot.findViewById(R.id.itemAddBusiness).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(m_vwRoot.getContext(), AddBusiness.class);
                startActivity(i);
            }
        });

        m_vwRoot.findViewById(R.id.itemRateTheApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: scheme targets an installed store app; when nothing handles it,
                // startActivity throws ActivityNotFoundException and the web URL below is opened
                // instead.
                Uri uri = Uri.parse("market://details?id=" + m_vwRoot.getContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + m_vwRoot.getContext().getPackageName())));
                }
            }
        });

        m_vwRoot.findViewById(R.id.itemSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out happens only from the positive button; the negative button just lets
                // the dialog dismiss.
                new AlertDialog.Builder(m_vwRoot.getContext())
                        .setTitle(R.string.signout_title)
                        .setMessage(R.string.signout_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Order on confirm: sign out, return to StartupMenu, then clear
                                // geofences.
                                choblet.signOut();
                                // Take the user back to the first activity in the stack
                                Intent i = new Intent(m_vwRoot.getContext(), StartupMenu.class);
                                // CLEAR_TOP finishes any activities above an existing StartupMenu
                                // in the task, so Back does not lead into the signed-in screens.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);

                                // Uses getActivity(), so the fragment must still be attached when
                                // the button is tapped.
                                GeofenceManager.get(getActivity()).clearFences();
                            }})
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .setIcon(R.drawable.choblet_small_logo)
                        .show();
            }
        });

        m_vwRoot.findViewById(R.id.itemChangeEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(m_vwRoot.getContext(), ChangeEmail.class);
                startActivity(i);
            }
        });

        m_vwRoot.findViewById(R.id.itemChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(m_vwRoot.getContext(), ChangePassword.class);
                startActivity(i);
            }
        });

        m_vwRoot.findViewById(R.id.itemManageCreditCards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return m_vwRoot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was made through newInstance; with the bare
        // constructor both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference once the fragment leaves its activity.
        mListener = null;
    }

    /**
     * Filter, area and type inputs from the host have no effect on this page.
     */
    @Override
    public void setFilter(String strFilter) {

    }

    @Override
    public void setPlaceTypeAndArea(String area, String type) {

    }

    /**
     * This page asks for no regions, search or map buttons and no places tab.
     */
    @Override
    public boolean showRegionsButton() { return false; }

    @Override
    public boolean showSearchButton() {
        return false;
    }

    @Override
    public boolean showMapButton() {
        return false;
    }

    @Override
    public boolean showPlacesTab() {
        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String data);
    }

    /**
     * Map visibility requests are ignored here since the page has no map.
     */
    @Override
    public void showMap(boolean show){

    }
}
