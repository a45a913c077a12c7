package in.ac.brivozo.onlineliveclasses;

import android.view.View;

/**
 * Captures the values of one list row so a click can forward them, together with the clicked view,
 * to the adapter.
 */
public final class JoinLiveClassItemClickListener implements View.OnClickListener {
    private final JoinLiveClassListAdminAdapter adapter;
    private final long startTime;
    private final long endTime;
    private final long duration;
    private final String title;
    private final long id;
    private final String url;
    private final JoinLiveClassAdmin admin;

    public JoinLiveClassItemClickListener(
            JoinLiveClassListAdminAdapter adapter,
            long startTime,
            long endTime,
            long duration,
            String title,
            long id,
            String url,
            JoinLiveClassAdmin admin) {
        this.adapter = adapter;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.title = title;
        this.id = id;
        this.url = url;
        this.admin = admin;
    }

    @Override
    public final void onClick(View view) {
        // Passes the captured arguments straight through in the order the constructor received
        // them.
        adapter._lambda$getView$1$JoinLiveClassListAdminAdapter(
                startTime, endTime, duration, title, id, url, admin, view);
    }
}
