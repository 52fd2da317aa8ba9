/*
 * Runs a fixed list of setup checks against the host app on a background thread, records each
 * problem found as an Issue in a shared Output, then on the main thread reports the issues as an
 * event, logs them as text and may show a dialog. Each checker is an inner class that reads the
 * outer instance's package manager, package name, target SDK level and mask. A mask bit makes its
 * checker record the issue without inspecting the app. Build the instance with the Context
 * constructor, then call runLintAsync. The provider list is queried once in createCheckers and
 * shared by the two provider checkers.
 */
package com.mivaria.operate.initialize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;

import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkLint {

	/**
	 * Null when the Output-only constructor is used; createCheckers then skips the provider query.
	 */
	public final PackageManager pm;
	public final String pkgName;
	/**
	 * Compared against Build.VERSION_CODES thresholds to decide which requirements apply.
	 */
	public final int targetSdkVersion;
	public final boolean debuggable;
	// Bits forcing the matching checkers to report their issue, read from the mock flag file
	public final int mask;
	public final Output output;
	public final ConfigModel.LintPrompt prompt;

	/**
	 * Leaves pm and prompt null, so runLintAsync, showResult and CheckJavaSymbols, which all read
	 * prompt, cannot run on this instance.
	 */
	public SdkLint(Output output) {
		this.pm = null;
		this.pkgName = "";
		this.targetSdkVersion = 0;
		this.debuggable = false;
		this.mask = 0;
		this.prompt = null;
		this.output = output;
	}

	public SdkLint(Context ctx, boolean debuggable, ConfigModel.LintPrompt prompt) {
		this.pm = ctx.getPackageManager();
		this.pkgName = ctx.getPackageName();
		this.targetSdkVersion = ctx.getApplicationInfo().targetSdkVersion;
		this.debuggable = debuggable;
		// Reads a file under AlContext.options().mainDir() during construction, so AlContext must
		// already be set up.
		this.mask = readMockFlag();
		this.prompt = prompt;
		this.output = new Output();
	}

	public final int readMockFlag() {
		String content = SdkFileIO.read(AlContext.options().mainDir() + "/sdk_lint_flag");
		int val = parseFlags(content);
		// Logs only a non-zero mask, so an absent, blank or malformed file stays silent.
		if (val != 0) {
			AlLog.v("sdk lint mock flag read: %s", content);
		}
		return val;
	}

	// Parses a string of '0'/'1' characters as a binary number; anything else yields 0
	public static int parseFlags(String content) {
		if (content == null) {
			return 0;
		}
		content = content.trim();
		// Whitespace is trimmed first, so " 101\n" becomes "101", which is 5, setting bits 1 and 4
		// and forcing CheckDebuggable and CheckQueriesRequired; "12" fails the digit test and
		// yields 0.
		if (content.isEmpty() || !isBinaryString(content)) {
			return 0;
		}
		try {
			// Leading zeros are accepted, but a value of 2^31 or more, such as "1" followed by 31
			// zeros, throws and yields 0.
			return Integer.parseInt(content, 2);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns true for an empty string; parseFlags rejects empty input before calling this.
	 */
	public static boolean isBinaryString(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c != '0' && c != '1') {
				return false;
			}
		}
		return true;
	}

	public final boolean hasFlags(int flags) {
		// Every bit in flags must be set; with mask 6, hasFlags(2) is true and hasFlags(1) is
		// false.
		return (mask & flags) == flags;
	}

	/**
	 * Requires a non-null prompt, and does nothing unless prompt.enabled is set. The checks run on the
	 * executor and the result is shown on the main thread.
	 */
	public void runLintAsync(Activity activity) {
		if (!prompt.enabled) {
			return;
		}
		// Holding the activity weakly lets it be collected while the checks run; showResult then
		// receives null and canShowDialog rejects it.
		WeakReference<Activity> weakRef = new WeakReference<>(activity);
		AlContext.executor().execute(() -> {
			long start = System.currentTimeMillis();
			AlLog.v("Start of SdkLint: %s", this);
			runCheckers(createCheckers());
			AlLog.v("End of SdkLint, consumed(ms): %s", System.currentTimeMillis() - start);
			// Posted only after runCheckers returns, so the main thread reads output after every
			// checker has finished adding to it.
			AlContext.mainHandler.post(() -> showResult(weakRef.get()));
		});
	}

	public List<Checker> createCheckers() {
		List<ProviderInfo> provs = null;
		boolean provsLoaded = false;
		if (pm != null) {
			try {
				// With a null process name and this app's uid, the query lists the providers
				// running under this uid.
				provs = pm.queryContentProviders(null, android.os.Process.myUid(), 0);
				// Set only on success, so a failed query or a null pm makes both provider checkers
				// skip rather than report a provider as missing.
				provsLoaded = true;
			} catch (Throwable tr) {
				SdkLintTools.logThrowable(tr, "queryContentProviders: %s", tr.getMessage());
			}
		}
		// This order is the order of issues in the report, the log text and the dialog.
		List<Checker> checkers = new ArrayList<>();
		checkers.add(new CheckDebuggable());
		checkers.add(new CheckPermissionsRequired());
		checkers.add(new CheckQueriesRequired());
		checkers.add(new CheckSdkFileProvider(provs, provsLoaded));
		checkers.add(new CheckConfigChanges());
		checkers.add(new CheckActivityRequired());
		checkers.add(new CheckServiceRequired());
		checkers.add(new CheckReceiverRequired());
		checkers.add(new CheckImContentProvider(provs, provsLoaded));
		checkers.add(new CheckVersionCode());
		checkers.add(new CheckV2Signature());
		checkers.add(new CheckSoRequired());
		checkers.add(new CheckJavaSymbols());
		return checkers;
	}

	/**
	 * The boolean each checker returns is ignored; issues are collected through output instead.
	 */
	public static void runCheckers(List<Checker> checkers) {
		for (Checker checker : checkers) {
			try {
				checker.check();
			} catch (Throwable tr) {
				try {
					// The log call has its own guard, so a logging failure cannot stop the loop or
					// escape into the executor.
					AlLog.e(tr, "SdkLint checker failed: %s", tr.getMessage());
				} catch (Throwable ignored) {
				}
			}
		}
	}

	/**
	 * Any issue is reported and logged, even a disabled one. Only enabled issues reach the dialog,
	 * and only when prompt.showDialog is set.
	 */
	public void showResult(Activity ctx) {
		// With no issues, nothing is reported, logged or shown.
		if (output.issues.isEmpty()) {
			return;
		}
		// The report and the log include disabled issues too.
		new OpeExpReport().setEvent("init.check").put("issues", output.toJson()).report();
		AlLog.e("SDK Lint Result: %s", output.toText(prompt));
		if (!prompt.showDialog) {
			return;
		}
		List<Issue> issues = new ArrayList<>();
		for (Issue i : output.issues) {
			if (i.enabled) {
				issues.add(i);
			}
		}
		if (canShowDialog(ctx, issues)) {
			new SdkIssueDialog(ctx, issues, prompt).show();
		}
	}

	public static boolean canShowDialog(Activity ctx, List<Issue> issues) {
		return ctx != null && !issues.isEmpty() && !ctx.isFinishing() && !ctx.isDestroyed();
	}

	public class CheckDebuggable implements Checker {
		private CheckDebuggable() {
		}

		@Override
		public boolean check() {
			// Recorded when the app is debuggable or mask bit 1 is set.
			if (!debuggable && !hasFlags(1)) {
				return true;
			}
			int subject = Res.string("thee_ope_init_issue_debug_state_subject");
			int desc = Res.string("thee_ope_init_issue_debug_state_desc");
			Issue i = new Issue("debuggable_flag", subject, desc);
			return output.add(i);
		}
	}

	public class CheckPermissionsRequired implements Checker {
		public static final String INSTALL_PACKAGES_PERMISSION = "android.permission.REQUEST_INSTALL_PACKAGES";
		public static final String READ_STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";

		public final String[] permissions = {
				"android.permission.INTERNET",
				"android.permission.ACCESS_WIFI_STATE",
				"android.permission.ACCESS_NETWORK_STATE",
				"android.permission.POST_NOTIFICATIONS",
				"android.permission.SYSTEM_ALERT_WINDOW",
				"android.permission.SYSTEM_OVERLAY_WINDOW",
				"android.permission.REORDER_TASKS",
				"android.permission.CHANGE_NETWORK_STATE",
				"android.permission.CHANGE_WIFI_STATE"
		};

		private CheckPermissionsRequired() {
		}

		@Override
		public boolean check() {
			int subject = Res.string("thee_ope_init_issue_permission_required_subject");
			int desc = Res.string("thee_ope_init_issue_permission_required_desc");
			Issue i = new Issue("permissions_required", subject, desc);
			if (hasFlags(2)) {
				// Forced mode lists all nine base permissions as details.
				return output.add(i.addDetails(permissions));
			}
			List<String> rets = new ArrayList<>();
			List<String> declared = SdkLintTools.getRequestedPermissions(pm, pkgName);
			// If the declared list cannot be read, the check passes silently.
			if (declared == null) {
				return true;
			}
			for (String p : permissions) {
				if (!declared.contains(p)) {
					rets.add(p);
				}
			}
			// The install-packages permission is required only from target API 26 (O).
			if (targetSdkVersion >= Build.VERSION_CODES.O && !declared.contains(INSTALL_PACKAGES_PERMISSION)) {
				rets.add(INSTALL_PACKAGES_PERMISSION);
			}
			// Below target API 33 (TIRAMISU), read-storage is reported only if the declared list
			// lacks it and the source manifest text is readable and also lacks it; a null manifest
			// suppresses it.
			if (targetSdkVersion < Build.VERSION_CODES.TIRAMISU && !declared.contains(READ_STORAGE_PERMISSION)) {
				String manifest = SdkLintTools.readSourceManifest();
				if (manifest != null && !manifest.contains(READ_STORAGE_PERMISSION)) {
					rets.add(READ_STORAGE_PERMISSION);
				}
			}
			if (!rets.isEmpty()) {
				return output.add(i.addDetails(rets));
			}
			return true;
		}
	}

	public class CheckQueriesRequired implements Checker {
		/**
		 * Each entry keeps its surrounding quote characters, so manifest.contains matches a whole
		 * quoted value rather than the prefix of a longer name; details also show the quotes.
		 */
		public final String[] queryPackages = {
				"\"com.ssbq.vending\"",
				"\"com.tencent.mm\"",
				"\"tbopen\"",
				"\"com.eg.android.AlipayGphone\"",
				"\"com.eg.android.AlipayGphoneRC\"",
				"\"hk.alipay.wallet\"",
				"\"com.ssbq.aejk\"",
				"\"com.ssbq.bmpr\"",
				"\"com.ssbq.cfhs\"",
				"\"com.ssbq.dgln\"",
				"\"com.ssbq.ekqt\"",
				"\"com.ssbq.fzxy\"",
				"\"com.ssbq.gvwr\"",
				"\"com.ssbq.hkpd\"",
				"\"com.ssbq.iyzx\"",
				"\"com.ssbq.jqst\""
		};

		private CheckQueriesRequired() {
		}

		@Override
		public boolean check() {
			int subject = Res.string("thee_ope_init_issue_queries_required_subject");
			int desc = Res.string("thee_ope_init_issue_queries_required_desc");
			Issue i = new Issue("queries_required", subject, desc);
			if (hasFlags(4)) {
				return output.add(i.addDetails(queryPackages));
			}
			List<String> rets = new ArrayList<String>();
			String manifest = SdkLintTools.readSourceManifest();
			// An unreadable source manifest makes the check pass silently.
			if (manifest == null) {
				return true;
			}
			for (String p : queryPackages) {
				if (!manifest.contains(p)) {
					rets.add(p);
				}
			}
			if (!rets.isEmpty()) {
				return output.add(i.addDetails(rets));
			}
			return true;
		}
	}

	public class CheckSdkFileProvider implements Checker {
		public static final String clsName = "com.mivaria.operate.api.OpeFileProvider";
		public final List<ProviderInfo> providerInfoList;
		public final boolean providersLoadedSuccess;

		public CheckSdkFileProvider(List<ProviderInfo> providerInfoList, boolean providersLoadedSuccess) {
			this.providerInfoList = providerInfoList;
			this.providersLoadedSuccess = providersLoadedSuccess;
		}

		@Override
		public boolean check() {
			// For package "a.b" the expected authority is "a.b.operate.FileProvider"; it and
			// clsName are formatting arguments for the description.
			String auth = pkgName + ".operate.FileProvider";
			int subject = Res.string("thee_ope_init_issue_sdk_file_provider_subject");
			int desc = Res.string("thee_ope_init_issue_sdk_file_provider_desc");
			Issue i = new Issue("sdk_file_provider", subject, desc, clsName, auth);
			// The mask test comes before the target SDK gate, so bit 8 forces the issue even when
			// the target is below API 24.
			if (hasFlags(8)) {
				return output.add(i);
			}
			// Apps targeting below API 24 (N) are not checked.
			if (targetSdkVersion < Build.VERSION_CODES.N) {
				return true;
			}
			if (!providersLoadedSuccess) {
				return true;
			}
			if (!SdkLintTools.hasFileProvider(providerInfoList, pkgName)) {
				return output.add(i);
			}
			return true;
		}
	}

	public class CheckConfigChanges implements Checker {
		private CheckConfigChanges() {
		}

		@Override
		public boolean check() {
			int subject = Res.string("thee_ope_init_issue_activity_config_changes_subject");
			int desc = Res.string("thee_ope_init_issue_activity_config_changes_desc");
			Issue i = new Issue("activity_config_changes", subject, desc);
			// A disabled issue is still reported and logged but is filtered out of the dialog.
			i.enabled = false;
			if (hasFlags(16)) {
				return output.add(i);
			}
			// The issue is recorded when the launcher activity lacks one of the configChanges flags.
			if (SdkLintTools.checkConfigChangesIntegrity(pm, pkgName)) {
				return output.add(i);
			}
			return true;
		}
	}

	public class CheckActivityRequired implements Checker {
		public final String[] activities = new String[]{
				"com.mivaria.operate.component.OperateActivity",
				"com.alipay.sdk.app.H5PayActivity",
				"cn.com.chinatelecom.account.sdk.ui.AuthActivity",
				"cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity",
				"com.cmic.gen.sdk.view.GenLoginAuthActivity"
		};

		private CheckActivityRequired() {
		}

		@Override
		public boolean check() {
			int subject = Res.string("thee_ope_init_issue_activity_required_subject");
			int desc = Res.string("thee_ope_init_issue_activity_required_desc");
			Issue i = new Issue("activities_required", subject, desc);
			if (hasFlags(32)) {
				return output.add(i.addDetails(activities));
			}
			// The result is used without a null test, so the helper must return a list, empty when
			// nothing is missing.
			List<String> rets = SdkLintTools.checkManifestActivities(pm, pkgName, activities);
			if (!rets.isEmpty()) {
				return output.add(i.addDetails(rets));
			}
			return true;
		}
	}

	public class CheckServiceRequired implements Checker {
		public final String[] services = new String[] {
				"com.mivaria.operate.im.port.control.service.DeliverService",
				"com.mivaria.operate.im.port.control.service.CancelService",
				"com.mivaria.operate.im.port.control.service.HostService",
		};

		private CheckServiceRequired() {
		}

		@Override
		public boolean check() {
			int subject = Res.string("thee_ope_init_issue_service_required_subject");
			int desc = Res.string("thee_ope_init_issue_service_required_desc");
			Issue i = new Issue("services_required", subject, desc);
			if (hasFlags(64)) {
				return output.add(i.addDetails(services));
			}
			// Same contract as the activity check: a list of missing service names, never null.
			List<String> rets = SdkLintTools.checkManifestServices(pm, pkgName, services);
			if (!rets.isEmpty()) {
				return output.add(i.addDetails(rets));
			}
			return true;
		}
	}

	public class CheckReceiverRequired implements Checker {
		public final String[] receivers = new String[] {
				"com.mivaria.operate.action.broadcast.InstallReceiver",
				"com.mivaria.operate.im.port.control.broadcast.HostBroadcastReceiver",
		};

		private CheckReceiverRequired() {
		}

		@Override
		public boolean check() {
			int subject = Res.string("thee_ope_init_issue_receiver_required_subject");
			int desc = Res.string("thee_ope_init_issue_receiver_required_desc");
			Issue i = new Issue("receivers_required", subject, desc);
			if (hasFlags(128)) {
				return output.add(i.addDetails(receivers));
			}
			// Same contract: a list of missing receiver names, never null.
			List<String> rets = SdkLintTools.checkManifestReceivers(pm, pkgName, receivers);
			if (!rets.isEmpty()) {
				return output.add(i.addDetails(rets));
			}
			return true;
		}
	}

	public class CheckImContentProvider implements Checker {
		public static final String clsName = "com.mivaria.operate.im.port.control.provider.TheePushProvider";
		public final List<ProviderInfo> providerInfoList;
		public final boolean providersLoadedSuccess;

		public CheckImContentProvider(List<ProviderInfo> providerInfoList, boolean providersLoadedSuccess) {
			this.providerInfoList = providerInfoList;
			this.providersLoadedSuccess = providersLoadedSuccess;
		}

		@Override
		public boolean check() {
			// For package "a.b" the expected authority is "a.b.TheePushProvider".
			String auth = pkgName + ".TheePushProvider";
			int subject = Res.string("thee_ope_init_issue_im_file_provider_subject");
			int desc = Res.string("thee_ope_init_issue_im_file_provider_desc");
			Issue i = new Issue("im_content_provider", subject, desc, clsName, auth);
			if (hasFlags(256)) {
				return output.add(i);
			}
			// Same order as the file provider check: bit 256 forces the issue before the API 24
			// gate applies.
			if (targetSdkVersion < Build.VERSION_CODES.N) {
				return true;
			}
			if (!providersLoadedSuccess) {
				return true;
			}
			if (!SdkLintTools.hasPushProvider(providerInfoList, pkgName)) {
				return output.add(i);
			}
			return true;
		}
	}

	public class CheckVersionCode implements Checker {
		private CheckVersionCode() {
		}

		@Override
		public boolean check() {
			int subject = Res.string("thee_ope_init_issue_versioncode_required_subject");
			int desc = Res.string("thee_ope_init_issue_versioncode_required_desc");
			Issue i = new Issue("apk_info_required", subject, desc);
			if (hasFlags(512)) {
				return output.add(i);
			}
			// A version code of zero or below counts as missing.
			if (App.versionCode() <= 0) {
				return output.add(i);
			}
			return true;
		}
	}

	public class CheckV2Signature implements Checker {
		private CheckV2Signature() {
		}

		@Override
		public boolean check() {
			int subject = Res.string("thee_ope_init_issue_signature_required_subject");
			int desc = Res.string("thee_ope_init_issue_signature_required_desc");
			Issue i = new Issue("apk_sign_version", subject, desc);
			if (hasFlags(1024)) {
				return output.add(i);
			}
			// The target SDK level is passed so the helper can judge which signature scheme
			// applies.
			if (!SdkLintTools.verifyApkIntegrity(targetSdkVersion)) {
				return output.add(i);
			}
			return true;
		}
	}

	public class CheckSoRequired implements Checker {
		private CheckSoRequired() {
		}

		@Override
		public boolean check() {
			int subject = Res.string("thee_ope_init_issue_so_required_subject");
            int desc = Res.string("thee_ope_init_issue_so_required_desc");
            Issue i = new Issue("so_required", subject, desc);
			if (hasFlags(2048)) {
				return output.add(i);
			}
			if (!SdkLintTools.checkSoIntegrity()) {
				return output.add(i);
			}
			return true;
		}
	}

	public class CheckJavaSymbols implements Checker {
		private CheckJavaSymbols() {
		}

		@Override
		public boolean check() {
			int subject = Res.string("thee_ope_init_issue_symbol_required_subject");
			int desc = Res.string("thee_ope_init_issue_symbol_required_desc");
			Issue i = new Issue("3rd_dep_symbols", subject, desc);
			if (hasFlags(4096)) {
				return output.add(i);
			}
			// Symbols come from the prompt configuration; null means no symbol check.
			String[] symbols = prompt.symbols;
			if (symbols != null) {
				List<String> rets = SdkLintTools.findMissingSymbols(symbols);
				if (!rets.isEmpty()) {
					return output.add(i.addDetails(rets));
				}
			}
			return true;
		}
	}

	/**
	 * True means no issue; false means an issue was recorded, since Output.add always returns
	 * false.
	 */
	public interface Checker {
		boolean check();
	}

	@Override
	public String toString() {
		return "SdkLint{" +
				"pkgName='" + pkgName + '\'' +
				", targetSdkVersion=" + targetSdkVersion +
				", debuggable=" + debuggable +
				", mask=" + mask +
				", output=" + output +
				'}';
	}

	public static class Output {
		/**
		 * Not synchronized: written on the executor thread and read on the main thread only after
		 * the post in runLintAsync.
		 */
		public List<Issue> issues = new ArrayList<>();

		// Records the issue; always returns false so a checker reports failure
		public boolean add(Issue i) {
			issues.add(i);
			return false;
		}

		/**
		 * Emits only anchor, name and desc; details and enabled are left out.
		 */
		public String toJson() {
			try {
				JSONArray array = new JSONArray();
				for (int i = 0; i < issues.size(); i++) {
					Issue issue = issues.get(i);
					JSONObject jo = new JSONObject();
					jo.put("anchor", issue.anchor);
					jo.put("name", issue.name);
					jo.put("desc", issue.desc);
					array.put(i, jo);
				}
				return array.toString();
			} catch (Exception ignored) {
				// On a JSON failure the fallback is an empty object, not an empty array.
				return "{}";
			}
		}

		public String toText(ConfigModel.LintPrompt prompt) {
			// The text starts with prompt.header. Each issue then adds its name, its anchored link, its
			// description and any detail lines.
			StringBuilder sb = new StringBuilder(prompt.header);
			for (int i = 0; i < issues.size(); i++) {
				Issue issue = issues.get(i);
				// With docUrl "D" and anchor "so_required", the link reads "D#so_required".
				sb.append("\n").append(issue.name).append(": ").append(issue.withAnchor(prompt.docUrl));
				sb.append("\n\t").append(issue.desc);
				// Each detail already begins with a newline and tab, so it is appended directly.
				if (issue.details.length() != 0) {
					sb.append(issue.details);
				}
			}
			return sb.toString();
		}
	}

	public static class Issue {
		public String anchor;
		public String name;
		public String desc;
		public final StringBuilder details = new StringBuilder();
		/**
		 * Defaults to true; only CheckConfigChanges clears it.
		 */
		public boolean enabled = true;

		/**
		 * The name and description are resolved from resource ids, and the description is
		 * formatted with descFmtArgs, such as the class name and authority in the provider checks.
		 */
		public Issue(String anchor, int nameRes, int descRes, Object... descFmtArgs) {
			this.anchor = anchor;
			this.name = getString(nameRes);
			this.desc = getString(descRes, descFmtArgs);
		}

		public Issue(String anchor, String name, String desc) {
			this.anchor = anchor;
			this.name = name;
			this.desc = desc;
		}

		public final String getString(int resId, Object... args) {
			return Res.getString(resId, args);
		}

		public String withAnchor(String url) {
			return url + "#" + anchor;
		}

		/**
		 * Each item is prefixed with a newline and tab, and the issue is returned so the call can
		 * feed straight into output.add.
		 */
		public Issue addDetails(Iterable<? extends CharSequence> items) {
			for (CharSequence item : items) {
				details.append("\n\t").append(item);
			}
			return this;
		}

		/**
		 * Array form of the same formatting, used with the checkers' fixed name arrays.
		 */
		public Issue addDetails(String[] items) {
			for (String item : items) {
				details.append("\n\t").append(item);
			}
			return this;
		}
	}
}
