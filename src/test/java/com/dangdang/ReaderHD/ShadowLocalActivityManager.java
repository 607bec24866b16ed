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

/** Robolectric cannot launch embedded activities on SDK 35; this runs them through its own controllers. */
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
      children.get(currentId).pause();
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
      c.newIntent(intent).resume();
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
    c.pause().stop().destroy();
    if (id.equals(currentId)) currentId = null;
    return c.get().getWindow();
  }

  @Implementation
  protected void dispatchResume() { if (getCurrentActivity() != null) children.get(currentId).resume(); }

  @Implementation
  protected void dispatchPause(boolean finishing) { if (getCurrentActivity() != null) children.get(currentId).pause(); }

  @Implementation
  protected void dispatchStop() { if (getCurrentActivity() != null) children.get(currentId).stop(); }

  @Implementation
  protected void dispatchDestroy(boolean finishing) {
    for (String id : children.keySet().toArray(new String[0])) destroyActivity(id, finishing);
  }
}
