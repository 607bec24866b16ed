package com.dangdang.ReaderHD;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric cannot launch embedded activities on SDK 35; this runs them through its own controllers.
 * As on a device, a child is resumed only when it is not resumed already, and paused only while it
 * runs, so a page started by a group that is itself being created and resumed gets one onResume.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
  private Activity parent;
  private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
  private String currentId;

  @Implementation
  protected void __constructor__(Activity parent, boolean singleMode) {
    this.parent = parent;
  }

  @Implementation
  protected Window startActivity(String id, Intent intent) {
    ActivityController<? extends Activity> c = children.get(id);
    if (currentId != null && !currentId.equals(id) && children.containsKey(currentId)) {
      pause(children.get(currentId));
    }
    if (c == null) {
      Class<? extends Activity> cls;
      try {
        cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
      c = Robolectric.buildActivity(cls, intent);
      Shadows.shadowOf(c.get()).setParent(parent);
      c.create().start().postCreate(null).resume();
      children.put(id, c);
    } else {
      c.newIntent(intent);
      resume(c);
    }
    currentId = id;
    return c.get().getWindow();
  }

  @Implementation
  protected Activity getActivity(String id) {
    ActivityController<? extends Activity> c = children.get(id);
    return c == null ? null : c.get();
  }

  @Implementation
  protected Activity getCurrentActivity() {
    return getActivity(currentId);
  }

  @Implementation
  protected String getCurrentId() {
    return currentId;
  }

  @Implementation
  protected Window destroyActivity(String id, boolean finish) {
    ActivityController<? extends Activity> c = children.remove(id);
    if (c == null) return null;
    pause(c);
    c.stop().destroy();
    if (id.equals(currentId)) currentId = null;
    return c.get().getWindow();
  }

  @Implementation
  protected void dispatchResume() { if (getCurrentActivity() != null) resume(children.get(currentId)); }

  @Implementation
  protected void dispatchPause(boolean finishing) { if (getCurrentActivity() != null) pause(children.get(currentId)); }

  /** A child already stopped is left alone: the platform's performStop does nothing a second time. */
  @Implementation
  protected void dispatchStop() { if (getCurrentActivity() != null) children.get(currentId).stop(); }

  private static void resume(ActivityController<? extends Activity> c) {
    if (!c.get().isResumed()) c.resume();
  }

  private static void pause(ActivityController<? extends Activity> c) {
    if (c.get().isResumed()) c.pause();
  }

  @Implementation
  protected void dispatchDestroy(boolean finishing) {
    for (String id : children.keySet().toArray(new String[0])) destroyActivity(id, finishing);
  }
}
