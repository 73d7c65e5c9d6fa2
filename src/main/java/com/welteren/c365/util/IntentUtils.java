/*
 * Builds, when the class is first used, a static list of Intents that open settings screens for
 * battery-optimization exemption, auto-start and background cleanup, each paired with its own
 * request code. The static block reads the package manager, power service and package name through
 * MyApplication.app, so that must already be set, or class initialization fails. Most entries name
 * one exact component in another app's package, so isIntentAvailable tells whether an entry
 * resolves on this device, and setPermission launches it from an Activity, printing any launch
 * error.
 */
package com.welteren.c365.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.welteren.c365.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class IntentUtils {
    /**
     * Distinct for each entry, between 98 and 117.
     */
    public int requestCode;
    public Intent intent;
    /**
     * Filled only by the static block: the exemption request first when added, then the remaining
     * entries in the order written, 17 to 19 entries in all depending on the two conditional ones.
     */
    public static final List<IntentUtils> IntentLists = new ArrayList<>();

    static {
        // The exemption request, code 98, is added only on API 24 and up and only while the app is
        // not already exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PowerManager pmw = (PowerManager) MyApplication.app.getSystemService(Context.POWER_SERVICE);
            if (!pmw.isIgnoringBatteryOptimizations(MyApplication.app.getPackageName())) {
                Intent intentBatteryOptimizations = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The request screen identifies the target app by a package: URI carrying this
                // app's package name.
                intentBatteryOptimizations.setData(Uri.parse("package:" + MyApplication.app.getPackageName()));
                IntentLists.add(new IntentUtils(intentBatteryOptimizations, 98));
            }
        }
        Intent autoLaunchIntentHuawei = new Intent();//华为开机自启
        // Action-only intent: any installed activity that declares this action matches, whereas
        // the ComponentName entries below need that exact package and class.
        autoLaunchIntentHuawei.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
        IntentLists.add(new IntentUtils(autoLaunchIntentHuawei, 99));

        Intent autoLaunchIntentHuawei2 = new Intent();//华为锁屏清理
        autoLaunchIntentHuawei2.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentHuawei2, 100));

        Intent autoLaunchIntentMiui = new Intent();//小米开机自启
        autoLaunchIntentMiui.setAction("miui.intent.action.OP_AUTO_START");
        autoLaunchIntentMiui.addCategory(Intent.CATEGORY_DEFAULT);
        IntentLists.add(new IntentUtils(autoLaunchIntentMiui, 101));

        Intent autoLaunchIntentMiuiBack = new Intent();//miui锁屏不清理
        autoLaunchIntentMiuiBack.setComponent(new ComponentName("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentMiuiBack, 102));

        // getLaunchIntentForPackage returns null when that package is not installed or has no
        // launch activity, so this entry, code 103, is added only then; the others are added
        // regardless and rely on isIntentAvailable.
        Intent intentSamsung = MyApplication.app.getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm");//三星智能管理器
        if (intentSamsung != null) {
            IntentLists.add(new IntentUtils(intentSamsung, 103));
        }

        Intent intentSamsung2 = new Intent();//三星后台耗电
        intentSamsung2.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity"));
        IntentLists.add(new IntentUtils(intentSamsung2, 107));

        Intent autoLaunchIntentMeizu = new Intent("com.meizu.safe.security.SHOW_APPSEC");//魅族后台管理—神隐模式
        autoLaunchIntentMeizu.addCategory(Intent.CATEGORY_DEFAULT);
        // The only entry that names this app in an extra; the others open their screen without
        // saying which app.
        autoLaunchIntentMeizu.putExtra("packageName", MyApplication.app.getPackageName());
        IntentLists.add(new IntentUtils(autoLaunchIntentMeizu, 104));

        Intent autoLaunchIntentMeizu2 = new Intent();//魅族后台管理—后台运行
        autoLaunchIntentMeizu2.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentMeizu2, 105));

        Intent autoLaunchIntentOppo = new Intent();//OPPO开机自启
        autoLaunchIntentOppo.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentOppo, 106));

        Intent autoLaunchIntentVivo = new Intent();//VIVO开机自启
        autoLaunchIntentVivo.setComponent(new ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentVivo, 109));

        Intent autoLaunchIntentJinli = new Intent();//金立手机自启
        autoLaunchIntentJinli.setComponent(new ComponentName("com.gionee.softmanager", "com.gionee.softmanager.MainActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentJinli, 110));

        Intent autoLaunchIntentLetv = new Intent();//乐视自启动开机自启
        autoLaunchIntentLetv.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentLetv, 111));

        Intent autoLaunchIntentLetv2 = new Intent();//乐视后台清理
        autoLaunchIntentLetv2.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.BackgroundAppManageActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentLetv2, 112));

        Intent autoLaunchIntentYulong = new Intent();//酷派开机自启
        autoLaunchIntentYulong.setComponent(new ComponentName("com.yulong.android.security", "com.yulong.android.seccenter.tabbarmain"));
        IntentLists.add(new IntentUtils(autoLaunchIntentYulong, 113));

        Intent autoLaunchIntentLenovo = new Intent();//联想开机自启
        autoLaunchIntentLenovo.setComponent(new ComponentName("com.lenovo.security",
                "com.lenovo.security.purebackground.PureBackgroundActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentLenovo, 114));

        Intent autoLaunchIntentLenovo2 = new Intent();//联想待机管理
        autoLaunchIntentLenovo2.setComponent(new ComponentName("com.lenovo.powersetting",
                "com.lenovo.powersetting.ui.Settings$HighPowerApplicationsActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentLenovo2, 115));

        Intent autoLaunchIntentZTE = new Intent();//中兴应用自启
        autoLaunchIntentZTE.setComponent(new ComponentName("com.zte.heartyservice",
                "com.zte.heartyservice.autorun.AppAutoRunManager"));
        IntentLists.add(new IntentUtils(autoLaunchIntentZTE, 116));

        Intent autoLaunchIntentZTE2 = new Intent();//中兴清理加速
        autoLaunchIntentZTE2.setComponent(new ComponentName("com.zte.heartyservice",
                "com.zte.heartyservice.setting.ClearAppSettingsActivity"));
        IntentLists.add(new IntentUtils(autoLaunchIntentZTE2, 117));
    }

    /**
     * Package-private, so entries are made only inside this package, while both fields stay public
     * and writable.
     */
    IntentUtils(Intent intent, int requestCode) {
        this.intent = intent;
        this.requestCode = requestCode;
    }

    /**
     * 判断此Intent是否可用
     *
     * @return 是否可用
     */
    public boolean isIntentAvailable() {
        // Queries activities that match the intent and support CATEGORY_DEFAULT; true means at
        // least one exists, though starting it can still fail, for example with a
        // SecurityException.
        List<ResolveInfo> list = MyApplication.app.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * 设置自己的权限
     */
    public void setPermission(Activity activity) {
        try {
            // Any launch failure, including ActivityNotFoundException for a component this device
            // lacks, is printed and swallowed, so the caller gets no sign of it.
            activity.startActivityForResult(intent, 0x1111);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
