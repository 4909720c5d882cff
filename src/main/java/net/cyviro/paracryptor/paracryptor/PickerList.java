/*
 * List fragment in which the user picks the app that opens a file. mActivities, mOpenIntent and
 * mOpenFile are public and are read in onActivityCreated and on click, where the adapter is built
 * from mActivities.
 */
package net.cyviro.paracryptor.paracryptor;

import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.List;

public class PickerList extends ListFragment
{
    public List<ResolveInfo> mActivities;     // List of applications matching the intent
    public Intent mOpenIntent;       // Intent to actually use to launch app
    public File mOpenFile;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new PickListAdapter(getActivity(), mActivities));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        ResolveInfo ri = (ResolveInfo)l.getAdapter().getItem(position);
        // Acts only when the intent is set and the file still exists. The intent is pinned to the
        // chosen package, which is also recorded for the file in ScreenOffObserveThread, and then
        // the host task is moved back and its activity finished.
        if (ri != null && mOpenIntent != null && mOpenFile != null && mOpenFile.exists()) {
            mOpenIntent.setPackage(ri.activityInfo.packageName);
            ScreenOffObserveThread.addPckgForFile(mOpenFile, ri.activityInfo.packageName);
            startActivity(mOpenIntent);
            getActivity().moveTaskToBack(true);
            getActivity().finish();
        }
    }
}
