/*
 * Holds one list row's time values, start and end text and class item, captured when the listener
 * is built, and forwards them with the clicked view to the adapter's onJoinClick. Because the
 * values are fixed per listener, the "current" time the adapter receives is the one taken at
 * binding, not at the click.
 */
package in.ac.brivozo.onlineliveclasses;

import android.view.View;

public final class JoinLiveClassItemClickListener implements View.OnClickListener {
    private final JoinLiveClassListAdminAdapter adapter;
    private final long expirestartTimeInMillis;
    private final long currentDateTimeInMillis;
    private final long expirestartmoderatorTimeInMillis;
    private final String starttime;
    private final long expireendDate;
    private final String endtime;
    private final JoinLiveClassAdmin liveClass;

    public JoinLiveClassItemClickListener(
            JoinLiveClassListAdminAdapter adapter,
            long expirestartTimeInMillis,
            long currentDateTimeInMillis,
            long expirestartmoderatorTimeInMillis,
            String starttime,
            long expireendDate,
            String endtime,
            JoinLiveClassAdmin liveClass) {
        this.adapter = adapter;
        this.expirestartTimeInMillis = expirestartTimeInMillis;
        this.currentDateTimeInMillis = currentDateTimeInMillis;
        this.expirestartmoderatorTimeInMillis = expirestartmoderatorTimeInMillis;
        this.starttime = starttime;
        this.expireendDate = expireendDate;
        this.endtime = endtime;
        this.liveClass = liveClass;
    }

    @Override
    public final void onClick(View view) {
        // Arguments go in the same order as the constructor's, with the clicked view added last.
        adapter.onJoinClick(expirestartTimeInMillis, currentDateTimeInMillis, expirestartmoderatorTimeInMillis,
                starttime, expireendDate, endtime, liveClass, view);
    }
}
