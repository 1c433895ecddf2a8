package com.cx.droid.xgg.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does for the app under Robolectric what a device would: starts the activities and services it
 * asks for and stops those it stops, returns to the previous activity when one finishes, gives
 * SurfaceViews their surfaces, turns the screen off and on, plays media files for their length
 * and streams until they are stopped, lets real time pass on the main looper, ending the view
 * animations that end as it passes, takes key presses, and shows the screen.
 */
public class Device {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final Map<SurfaceView, SurfaceHolder> mSurfaces = new HashMap<>();
    private final Clock mClock = Clock.systemUTC();
    private boolean isExited = false;
    private boolean isScreenOff = false;
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    private int mToastsSeen, mDialogsSeen, mDownloadsSeen;

    public Device() {
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    /** A file on the device plays for the length its MP4 movie header gives; a stream has no end. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
        if (!file.isFile()) {
            // its only event comes after about 25 days, so it plays until the app stops it
            ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(-1, 0);
            stream.events.clear();
            stream.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            return stream;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long end = in.length();
            for (long pos = 0; pos + 8 <= end; ) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                byte[] type = new byte[4];
                in.readFully(type);
                int header = size == 1 ? 16 : 8;
                size = size == 1 ? in.readLong() : size == 0 ? end - pos : size;
                String box = new String(type, StandardCharsets.ISO_8859_1);
                if (box.equals("moov")) {
                    end = pos + size;
                    pos += header;
                } else if (box.equals("mvhd")) {
                    int version = in.read();
                    in.skipBytes(version == 1 ? 19 : 11);
                    long scale = in.readInt() & 0xffffffffL;
                    long length = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return new ShadowMediaPlayer.MediaInfo((int) (length * 1000 / scale), 0);
                } else {
                    pos += size;
                }
            }
        } catch (IOException e) {
            // an unreadable file ends at once, as one without a movie header
        }
        return new ShadowMediaPlayer.MediaInfo(0, 0);
    }

    /** The media players that play or are paused now. */
    public List<ShadowMediaPlayer> playing() {
        List<ShadowMediaPlayer> playing = new ArrayList<>();
        for (ShadowMediaPlayer p : mPlayers) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED || p.getState() == ShadowMediaPlayer.State.PAUSED) {
                playing.add(p);
            }
        }
        return playing;
    }

    /** Opens the app from its launcher entry, its permissions granted as on install. */
    public Activity launch() throws PackageManager.NameNotFoundException {
        shadowOf(mApp).grantPermissions(mApp.getPackageManager()
                .getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        open(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        return top();
    }

    public Activity top() {
        return mActivities.isEmpty() ? null : mActivities.peek().get();
    }

    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> sc = mServices.get(cls.getName());
        return sc == null ? null : sc.get();
    }

    public boolean hasExited() {
        return isExited;
    }

    /** Lets ms milliseconds of real time pass, running the app's handlers as they come due. */
    public void pass(long ms) {
        long last = mClock.millis();
        long end = last + ms;
        do {
            try {
                Thread.sleep(Math.min(20, Math.max(0, end - last)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = mClock.millis();
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(now - last));
            last = now;
            settle();
            if (!isExited && top() != null) {
                endSlideOuts(top().getWindow().getDecorView());
            }
        } while (last < end && !isExited);
    }

    /**
     * Ends the slide-outs whose animation has ended, as a device's frame does: Robolectric runs a
     * view's animation without drawing it and clears it at its end, so a view removed while it
     * still slid would stay in its parent's disappearing children, drawn over what shows now.
     */
    private static void endSlideOuts(View root) {
        for (ViewGroup group : collect(root, ViewGroup.class, new ArrayList<>())) {
            List<View> disappearing = ReflectionHelpers.getField(group, "mDisappearingChildren");
            if (disappearing != null) {
                for (View child : new ArrayList<>(disappearing)) {
                    if (child.getAnimation() == null) {
                        ReflectionHelpers.callInstanceMethod(ViewGroup.class, group, "finishAnimatingView",
                                ClassParameter.from(View.class, child), ClassParameter.from(Animation.class, null));
                    }
                }
            }
        }
    }

    /** Carries out what the app asked of the system since the last call. */
    private void settle() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = mServices.remove(serviceName(intent));
            if (sc != null) {
                sc.destroy();
            }
        }
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            open(intent);
        }
        while (!mActivities.isEmpty() && top().isFinishing()) {
            mActivities.pop().pause().stop().destroy();
            if (mActivities.isEmpty()) {
                isExited = true;
            } else {
                mActivities.peek().restart().resume();
            }
        }
        giveSurfaces();
    }

    private void open(Intent intent) {
        ActivityController<? extends Activity> previous = mActivities.peek();
        if (previous != null) {
            previous.pause();
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            mActivities.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null) {
            previous.stop();
        }
        ShadowLooper.shadowMainLooper().idle();
    }

    private String serviceName(Intent intent) {
        return mApp.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    private void startService(Intent intent) {
        String name = serviceName(intent);
        ServiceController<? extends Service> sc = mServices.get(name);
        try {
            if (sc == null) {
                sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                mServices.put(name, sc);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sc.startCommand(0, 1);
    }

    /** Surfaces of the SurfaceViews on screen are created, and destroyed once they leave it. */
    private void giveSurfaces() {
        Set<SurfaceView> shown = new HashSet<>();
        if (top() != null && !isScreenOff) {
            collect(top().getWindow().getDecorView(), SurfaceView.class, shown);
        }
        for (SurfaceView view : shown) {
            ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
            if (!fake.getCallbacks().isEmpty() && !mSurfaces.containsKey(view)) {
                Surface surface = new Surface(new SurfaceTexture(false));
                SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                        new Class<?>[]{SurfaceHolder.class},
                        (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
                mSurfaces.put(view, holder);
                for (SurfaceHolder.Callback cb : new ArrayList<>(fake.getCallbacks())) {
                    cb.surfaceCreated(holder);
                    cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        }
        for (SurfaceView view : new ArrayList<>(mSurfaces.keySet())) {
            if (!shown.contains(view)) {
                SurfaceHolder holder = mSurfaces.remove(view);
                for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                    cb.surfaceDestroyed(holder);
                }
                holder.getSurface().release();
            }
        }
    }

    public static <T extends View> List<T> collect(View view, Class<T> type, java.util.Collection<T> into) {
        if (view.isShown()) {
            if (type.isInstance(view)) {
                into.add(type.cast(view));
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collect(group.getChildAt(i), type, into);
                }
            }
        }
        return new ArrayList<>(into);
    }

    /** A view on the screen by its id name: in the dialog shown, else in the front activity. */
    public View find(String idName) {
        int id = mApp.getResources().getIdentifier(idName, "id", mApp.getPackageName());
        if (id == 0) {
            id = mApp.getResources().getIdentifier(idName, "id", "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
        view = view != null ? view : top().findViewById(id);
        if (view == null || !view.isShown()) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        return view;
    }

    public void type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
        pass(50);
    }

    public void click(String idName) {
        find(idName).performClick();
        pass(50);
    }

    /** Presses and releases a key on the front activity; an app that exits ends the run. */
    public void key(int keyCode) {
        Activity activity = top();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        } catch (SecurityException e) {
            isExited = true;
        } finally {
            System.setSecurityManager(null);
        }
        if (!isExited) {
            pass(50);
        }
    }

    /** Turns the screen off, stopping the front activity and taking its surfaces, or on again. */
    public void setScreenOn(boolean on) {
        isScreenOff = !on;
        if (on) {
            mActivities.peek().restart().resume();
        } else {
            mActivities.peek().pause().stop();
        }
        pass(50);
    }

    /** Takes the device off the network, telling the app as Android does. */
    public void networkOff() {
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pass(50);
    }

    /** The front activity, the texts and ids of its visible views, and what was shown since the last call. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        if (isExited) {
            sb.append("(the app has exited)\n");
        } else {
            sb.append("screen: ").append(top().getClass().getSimpleName()).append('\n');
            describe(top().getWindow().getDecorView(), sb);
        }
        for (ShadowMediaPlayer p : playing()) {
            sb.append("media: ").append((String) ReflectionHelpers.getField(p.getDataSource(), "dataSource")).append(' ').append(p.getState().name().toLowerCase())
                    .append(", volume ").append(Math.round(p.getLeftVolume() * 100)).append('\n');
        }
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToastsSeen < toasts.size(); mToastsSeen++) {
            sb.append("toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(mToastsSeen)), "text")).append('\n');
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; mDialogsSeen < dialogs.size(); mDialogsSeen++) {
            Dialog dialog = dialogs.get(mDialogsSeen);
            if (dialog instanceof AlertDialog) {
                sb.append("dialog: ").append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
                for (Button button : collect(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
                    describe(button, sb);
                }
            }
        }
        ShadowDownloadManager dm = shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));
        for (; mDownloadsSeen < dm.getRequestCount(); mDownloadsSeen++) {
            DownloadManager.Request request = dm.getRequest(mDownloadsSeen);
            sb.append("download: ").append(shadowOf(request).getUri()).append(" \"").append(shadowOf(request).getTitle())
                    .append("\" \"").append(shadowOf(request).getDescription()).append("\"\n");
        }
        return sb.toString();
    }

    private void describe(View root, StringBuilder sb) {
        for (View view : collect(root, View.class, new ArrayList<>())) {
            String id = view.getId() != View.NO_ID && view.getId() > 0x01000000 ? view.getResources().getResourceEntryName(view.getId()) : "";
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            String shows = view instanceof ImageView ? image((ImageView) view) : "";
            if (!id.isEmpty() || !text.isEmpty() || !shows.isEmpty() || view instanceof SurfaceView) {
                sb.append("  ").append(view.getClass().getSimpleName()).append(id.isEmpty() ? "" : " #" + id)
                        .append(text.isEmpty() ? "" : " \"" + text + "\"").append(shows).append('\n');
            }
        }
    }

    private static String image(ImageView view) {
        if (view.getDrawable() == null) {
            return " (empty)";
        }
        int res = shadowOf(view.getDrawable()).getCreatedFromResId();
        return res > 0 ? " (" + view.getResources().getResourceEntryName(res) + ")"
                : " (picture " + view.getDrawable().getIntrinsicWidth() + "x" + view.getDrawable().getIntrinsicHeight() + ")";
    }

    /** Saves a PNG of the front activity's window. */
    public void savePng(String path) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // A frame is drawn at the time now, as a device's is.
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends what still runs: the activities, front first, and the services. */
    public void close() {
        for (boolean front = true; !mActivities.isEmpty(); front = false) {
            ActivityController<? extends Activity> c = mActivities.pop();
            c.get().finish();
            if (front && !isScreenOff) {
                // those behind the front activity, or all with the screen off, are stopped already
                c.pause().stop();
            }
            c.destroy();
        }
        for (ServiceController<? extends Service> sc : mServices.values()) {
            sc.destroy();
        }
        mServices.clear();
        while (shadowOf(mApp).getNextStoppedService() != null || shadowOf(mApp).getNextStartedService() != null) {
            // what the app asked while closing ends with it
        }
        isExited = true;
    }
}
