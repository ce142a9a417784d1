package dev.telnotor.daak.shortcuts;

import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import dev.telnotor.daak.R;
import dev.telnotor.daak.share.ShareTargetActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Publishes Android 11+ "conversation shortcuts" for each paired Daak device so
 * the OS can surface them in the Direct Share row of the system share sheet.
 *
 * The number of shortcuts is capped at {@code maxShortcutCountPerActivity}; the
 * first N devices in list order are published.
 */
public final class DirectShareShortcuts {
  private static final String CATEGORY_CONVERSATION = "android.shortcut.conversation";
  // Each shortcut's id: this prefix, then the device id; ShareTargetActivity reads the device back.
  public static final String SHORTCUT_ID_PREFIX = "daak.send.";
  public static final DirectShareShortcuts INSTANCE = new DirectShareShortcuts();

  private DirectShareShortcuts() {}

  public static void sync(Context context, List<Pair> devices) {
    // Conversation shortcuts in the share sheet need Android 11 (R, API 30); older versions
    // publish nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
    // With no ShortcutManager, nothing is published or cleared.
    if (shortcutManager == null) return;

    int limit = shortcutManager.getMaxShortcutCountPerActivity();
    List<ShortcutInfo> shortcuts = new ArrayList<>();
    for (Pair device : CollectionsKt.take(devices, limit)) {
      String deviceId = (String) device.getFirst();
      String deviceName = (String) device.getSecond();
      Person person = new Person.Builder().setName(deviceName).setKey(deviceId).build();
      // The ID is built from the device ID, so the same device keeps the same shortcut across
      // syncs. For example, device "abc" becomes "daak.send.abc".
      ShortcutInfo.Builder builder =
        new ShortcutInfo.Builder(context, SHORTCUT_ID_PREFIX + deviceId)
          .setShortLabel(deviceName)
          .setLongLabel("Send to " + deviceName)
          .setIcon(Icon.createWithResource(context, R.drawable.shortcut_icon))
          .setPerson(person)
          .setLongLived(true)
          .setCategories(SetsKt.setOf(CATEGORY_CONVERSATION));
      // This intent opens ShareTargetActivity as an ACTION_SEND of text/plain and carries the
      // chosen device in daak.target_device.
      Intent launchIntent = new Intent(context, ShareTargetActivity.class);
      launchIntent.setAction(Intent.ACTION_SEND);
      launchIntent.setType("text/plain");
      launchIntent.putExtra(ShareTargetActivity.EXTRA_TARGET_DEVICE, deviceId);
      builder.setIntent(launchIntent);
      shortcuts.add(builder.build());
    }
    // This replaces every existing dynamic shortcut. Devices missing from the list lose theirs,
    // and an empty list clears all of them.
    shortcutManager.setDynamicShortcuts(shortcuts);
  }
}
