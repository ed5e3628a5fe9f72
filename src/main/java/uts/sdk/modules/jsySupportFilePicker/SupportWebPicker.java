/*
 * Lets a page shown in a web view of the host Activity open the system image picker and receive
 * the chosen images as JavaScript calls. install() starts a Session that rescans the window's view
 * tree every 500 ms, binds each web view whose page passes trusted() to a random token in
 * BINDINGS, and injects the caller's script with that token; callers then pass the token to pick()
 * and release(). pick() launches PickerActivity, which opens the document picker and copies the
 * images into the cache directory on the IO thread. It reports their metadata through deliver()
 * and then streams their bytes as Base64 chunks. SESSIONS, BINDINGS and the web views are only
 * touched inside MAIN posts, and uninstall() disposes the bindings that its session alone owned.
 */
package uts.sdk.modules.jsySupportFilePicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "unchecked"})
public final class SupportWebPicker {
	// The maps below are plain HashMaps; every read and write goes through this main-thread
	// handler, so they need no locking.
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	// A single thread, so copying and chunk streaming for one pick run in order and never overlap
	// another pick's work.
	private static final ExecutorService IO = Executors.newSingleThreadExecutor();
	private static final Map<String, Session> SESSIONS = new HashMap<>();
	private static final Map<String, Binding> BINDINGS = new HashMap<>();
	private static final int PICK_REQUEST = 18471;
	// Limit in bytes, checked against the provider's declared size and again against the bytes
	// actually copied.
	private static final long MAX_IMAGE_SIZE = 2000000;

	private SupportWebPicker() {
	}

	// Self-rescheduling scan, so web views created after install are still found. It holds the
	// activity weakly, and tokens records every binding it joined so that uninstall can detach
	// from them.
	private static final class Session implements Runnable {
		final WeakReference<Activity> activity;
		final String script;
		final List<String> tokens = new ArrayList<>();
		boolean closed;

		Session(Activity activity, String script) {
			this.activity = new WeakReference<>(activity);
			this.script = script;
		}

		@Override
		public void run() {
			Activity host = activity.get();
			// Returning without reposting is what ends the 500 ms loop.
			if (closed || host == null || host.isFinishing() || host.isDestroyed()) return;
			scan(host.getWindow().getDecorView());
			MAIN.postDelayed(this, 500);
		}

		void scan(View view) {
			// Depth-first walk: views that are not a trusted web view are searched through their
			// children, and a trusted web view is bound without descending into it.
			if (!isWebView(view) || !trusted(view)) {
				if (view instanceof ViewGroup) {
					ViewGroup group = (ViewGroup) view;
					for (int index = 0; index < group.getChildCount(); index++) scan(group.getChildAt(index));
				}
				return;
			}
			Binding found = null;
			// Matched by identity through the weak reference, so a view keeps one token across
			// scans and across sessions.
			for (Binding item : BINDINGS.values()) {
				if (item != null && item.view.get() == view) {
					found = item;
					break;
				}
			}
			if (found == null) {
				String token = UUID.randomUUID().toString();
				found = new Binding(this, view, token);
				BINDINGS.put(token, found);
			}
			// A binding found by two sessions gets both as owners, each listed once, so it
			// outlives the uninstall of either one alone.
			if (!found.owners.contains(this)) found.owners.add(this);
			if (!tokens.contains(found.token)) tokens.add(found.token);
			try {
				Binding binding = found;
				// evaluateJavascript returns a JSON-encoded value, so token abc comes back as
				// "\"abc\"" and is compared with quote(token). The script is injected only when
				// the page does not already hold this token, so a reload, which clears window
				// state, triggers reinjection.
				evaluateValue(view, "window.__jsySupportPickerToken || ''", value -> {
					// trusted() is checked again because the page may have navigated before the
					// callback ran.
					if (!closed && trusted(view) && !JSONObject.quote(binding.token).equals(value)) {
						evaluate(view, "(" + script + ")(" + JSONObject.quote(binding.token) + ");");
					}
				});
			} catch (Exception ignored) {
				// 宿主或 X5 版本暂不支持 JS 注入，保持页面原样运行。
			}
		}
	}

	// One pick operation. copies lists the cache files it owns. add and clean share the lock, so a
	// file cannot be registered after clean has run. cancelled is volatile because the IO thread
	// polls it without the lock.
	private static final class Request {
		final String id;
		final boolean multiple;
		final List<File> copies = new ArrayList<>();
		volatile boolean cancelled;

		Request(String id, boolean multiple) {
			this.id = id;
			this.multiple = multiple;
		}

		synchronized void add(File file) {
			// Throwing makes copy() abort instead of writing a file that nothing would delete.
			if (cancelled) throw new IllegalStateException();
			copies.add(file);
		}

		synchronized void clean() {
			cancelled = true;
			for (File file : copies) file.delete();
			copies.clear();
		}
	}

	private static final class Binding {
		final List<Session> owners = new ArrayList<>();
		final WeakReference<View> view;
		final String token;
		/**
		 * Non-null while a pick is outstanding. pick() refuses a second one, and it is cleared
		 * only by release(), by a dropped or failed delivery, or by uninstall.
		 */
		Request request;

		Binding(Session owner, View view, String token) {
			owners.add(owner);
			this.view = new WeakReference<>(view);
			this.token = token;
		}
	}

	// The other web view type is matched by class name anywhere in the superclass chain, so no
	// compile-time dependency on it is needed.
	private static boolean isWebView(View view) {
		if (view instanceof WebView) return true;
		for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
			if ("com.tencent.smtt.sdk.WebView".equals(type.getName())) return true;
		}
		return false;
	}

	private static boolean trusted(View view) {
		try {
			String address;
			if (view instanceof WebView) address = ((WebView) view).getUrl();
			else address = (String) view.getClass().getMethod("getUrl").invoke(view);
			if (address == null) return false;
			Uri uri = Uri.parse(address);
			return "https".equals(uri.getScheme()) && "picker.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443);
		} catch (Exception ignored) {
			return false;
		}
	}

	private static void evaluate(View view, String script) {
		try {
			evaluateValue(view, script, null);
		} catch (Exception ignored) {
			// 失败时不影响网页主功能。
		}
	}

	// Other web view types are driven through their first public evaluateJavascript(String,
	// interface), with a dynamic proxy standing in for the callback interface. If no such method
	// exists, IllegalArgumentException is thrown, which scan() catches to leave that view alone.
	private static void evaluateValue(View view, String script, ValueCallback<String> callback) throws Exception {
		if (view instanceof WebView) {
			((WebView) view).evaluateJavascript(script, callback);
			return;
		}
		for (Method method : view.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!"evaluateJavascript".equals(method.getName()) || types.length != 2
				|| types[0] != String.class || !types[1].isInterface()) continue;
			Object callbackObject = callback == null ? null : Proxy.newProxyInstance(
				types[1].getClassLoader(), new Class<?>[] { types[1] },
				(proxy, called, args) -> {
					if ("onReceiveValue".equals(called.getName())) {
						// The result is forwarded as a string, and a missing argument becomes "".
						callback.onReceiveValue(args == null || args.length == 0 ? "" : String.valueOf(args[0]));
					}
					// The Object methods are answered so the proxy can be stored or compared by
					// the view without reaching the callback.
					if ("hashCode".equals(called.getName())) return System.identityHashCode(proxy);
					if ("equals".equals(called.getName())) return args != null && args.length > 0 && proxy == args[0];
					if ("toString".equals(called.getName())) return "SupportPickerCallback";
					return null;
				});
			method.invoke(view, script, callbackObject);
			return;
		}
		throw new IllegalArgumentException();
	}

	// Returns the id at once while the session is created on the main thread. A later uninstall()
	// is posted to the same queue, so it still finds the session even if called immediately.
	public static String install(Activity activity, String script) {
		String registration = UUID.randomUUID().toString();
		MAIN.post(() -> {
			Session session = new Session(activity, script);
			SESSIONS.put(registration, session);
			session.run();
		});
		return registration;
	}

	public static void uninstall(String registration) {
		MAIN.post(() -> {
			Session session = SESSIONS.remove(registration);
			if (session == null) return;
			session.closed = true;
			// removeCallbacks drops the pending rescan, and closed stops a callback or scan
			// already in progress.
			MAIN.removeCallbacks(session);
			for (String token : session.tokens) {
				Binding binding = BINDINGS.get(token);
				if (binding == null) continue;
				binding.owners.remove(session);
				if (!binding.owners.isEmpty()) continue;
				BINDINGS.remove(token);
				// Deletes the files of a pick that is still in flight, and the page is told to
				// dispose its hooks.
				if (binding.request != null) binding.request.clean();
				View view = binding.view.get();
				if (view != null && trusted(view)) {
					evaluate(view, "window.__jsySupportPickerDispose && window.__jsySupportPickerDispose();");
				}
			}
		});
	}

	// The returned flag only says whether the work was queued, not whether the picker opened.
	public static boolean pick(String token, String optionsJson) {
		return MAIN.post(() -> {
			Binding binding = token == null ? null : BINDINGS.get(token);
			View view = binding == null ? null : binding.view.get();
			if (view == null || !trusted(view) || !view.isShown() || binding.request != null) return;
			try {
				JSONObject options = new JSONObject(optionsJson);
				String id = options.optString("id");
				// Invalid ids are ignored silently: "a1b2c3d4" passes, while "ABC12345" or a
				// seven-character id does not.
				if (!id.matches("[a-z0-9]{8,64}")) return;
				Request request = new Request(id, options.optBoolean("multiple"));
				// Set before any delivery, because deliver() discards results for a request that
				// is not the binding's current one.
				binding.request = request;
				// The picker is launched from the first owner's activity.
				Activity host = binding.owners.get(0).activity.get();
				if (host == null || host.isFinishing()) {
					deliver(binding, request, "error", "暂时无法选择图片，请重试", null);
					return;
				}
				Intent intent = new Intent(host, PickerActivity.class);
				intent.putExtra("binding", token);
				host.startActivity(intent);
			} catch (Exception ignored) {
				if (binding.request != null) {
					deliver(binding, binding.request, "error", "暂时无法选择图片，请重试", null);
				}
			}
		});
	}

	public static void release(String token, String optionsJson) {
		MAIN.post(() -> {
			Binding binding = token == null ? null : BINDINGS.get(token);
			if (binding == null || binding.request == null) return;
			try {
				// Only the matching id frees the binding, deleting its cached copies so a new pick
				// can start.
				if (binding.request.id.equals(new JSONObject(optionsJson).optString("id"))) {
					binding.request.clean();
					binding.request = null;
				}
			} catch (Exception ignored) {
				// 释放参数异常不影响页面。
			}
		});
	}

	// Drops the result and deletes the files when the binding has no owners, the request was
	// superseded or cancelled, or the view is gone or untrusted. Otherwise it calls
	// window.__jsySupportPickerResult(id, payload). On success binding.request stays set until
	// release().
	private static void deliver(Binding binding, Request request, String status, String message, JSONArray files) {
		View view = binding.view.get();
		if (binding.owners.isEmpty() || binding.request != request || request.cancelled || view == null || !trusted(view)) {
			request.clean();
			if (binding.request == request) binding.request = null;
			return;
		}
		try {
			JSONObject payload = new JSONObject();
			payload.put("status", status);
			if (files != null) payload.put("files", files);
			// The cancel path passes "", so its payload carries no message key.
			if (!message.isEmpty()) payload.put("message", message);
			evaluate(view, "window.__jsySupportPickerResult && window.__jsySupportPickerResult("
				+ JSONObject.quote(request.id) + "," + payload + ");");
		} catch (Exception ignored) {
			request.clean();
			binding.request = null;
		}
	}

	// Exists only to call startActivityForResult for the document picker. returned stops onDestroy
	// from reporting a second result after cancel, delivery or the start of the copy.
	public static final class PickerActivity extends Activity {
		Binding binding;
		Request request;
		boolean returned;

		@Override
		public void onCreate(Bundle saved) {
			super.onCreate(saved);
			binding = BINDINGS.get(getIntent().getStringExtra("binding"));
			request = binding == null ? null : binding.request;
			// A recreated instance with saved state does not relaunch the picker; it reports
			// cancel instead.
			if (request == null || saved != null) {
				cancel();
				return;
			}
			try {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.setType("image/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.multiple);
				startActivityForResult(intent, PICK_REQUEST);
			} catch (Exception ignored) {
				deliver(binding, request, "error", "暂时无法选择图片，请重试", null);
				returned = true;
				finish();
			}
		}

		@Override
		protected void onActivityResult(int code, int result, Intent data) {
			super.onActivityResult(code, result, data);
			if (code != PICK_REQUEST || request == null) return;
			if (result != RESULT_OK || data == null) {
				cancel();
				return;
			}
			List<Uri> uris = new ArrayList<>();
			ClipData clip = data.getClipData();
			if (clip != null) {
				// Keeps at most 9 URIs when multiple and 1 otherwise; choosing 12 images keeps the
				// first 9.
				for (int index = 0; index < Math.min(clip.getItemCount(), request.multiple ? 9 : 1); index++) {
					uris.add(clip.getItemAt(index).getUri());
				}
			} else if (data.getData() != null) uris.add(data.getData());
			if (uris.isEmpty()) {
				cancel();
				return;
			}
			// The copy reports the result from here on, so a back press while it runs reports no
			// cancel from onDestroy.
			returned = true;
			IO.execute(() -> {
				JSONArray files = new JSONArray();
				String error = "读取图片失败，请重新选择";
				try {
					// One bad image fails the whole batch. If the second of three is too large,
					// the page gets only the 2MB error, and files already copied wait in
					// request.copies for clean().
					for (Uri uri : uris) files.put(copy(uri));
					error = "";
				} catch (ImageTooLarge ignored) {
					error = "图片大小不能超过2MB";
				} catch (Exception ignored) {
					// 读取失败统一展示通用错误。
				}
				String finalError = error;
				// Metadata is posted before any chunk, so the page gets the ok result first. The
				// activity finishes then, while streaming continues on the IO thread.
				MAIN.post(() -> {
					deliver(binding, request, finalError.isEmpty() ? "ok" : "error", finalError, finalError.isEmpty() ? files : null);
					returned = true;
					finish();
				});
				if (error.isEmpty()) {
					try {
						sendChunks();
					} catch (Exception ignored) {
						// A streaming failure arrives as a separate error after the earlier ok.
						MAIN.post(() -> deliver(binding, request, "error", "读取图片失败，请重新选择", null));
					}
				}
			});
		}

		JSONObject copy(Uri uri) throws Exception {
			if (uri == null || !"content".equals(uri.getScheme())) throw new IllegalArgumentException();
			String mime = getContentResolver().getType(uri);
			if (mime == null || !mime.startsWith("image/")) throw new IllegalArgumentException();
			String name = "image";
			try (Cursor cursor = getContentResolver().query(uri, new String[] {
				OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
			}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
					if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)
						&& cursor.getLong(sizeIndex) > MAX_IMAGE_SIZE) throw new ImageTooLarge();
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex);
				}
			}
			// Slashes, backslashes and control characters become "_", so "a/b.png" is stored as
			// "a_b.png".
			name = name.replaceAll("[\\\\/\\p{Cntrl}]", "_");
			// Keeps the last 120 characters so the extension survives; the UUID prefix keeps equal
			// names from colliding.
			if (name.length() > 120) name = name.substring(name.length() - 120);
			File directory = new File(getCacheDir(), "support-picker");
			if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
			File file = new File(directory, UUID.randomUUID() + "-" + name);
			// Registered before writing, so clean() also deletes a partially written file.
			request.add(file);
			long size = 0;
			try (InputStream input = getContentResolver().openInputStream(uri);
				FileOutputStream output = new FileOutputStream(file)) {
				if (input == null) throw new IllegalStateException();
				byte[] buffer = new byte[16384];
				int length;
				while ((length = input.read(buffer)) != -1) {
					if (request.cancelled) throw new IllegalStateException();
					size += length;
					if (size > MAX_IMAGE_SIZE) throw new ImageTooLarge();
					output.write(buffer, 0, length);
				}
			}
			// An empty stream counts as a failed read.
			if (size == 0) throw new IllegalStateException();
			JSONObject item = new JSONObject();
			item.put("name", name);
			item.put("type", mime);
			item.put("size", size);
			return item;
		}

		/**
		 * Copies are snapshotted under the lock; their order matches the files array, so fileIndex
		 * refers to the same entry.
		 */
		void sendChunks() throws Exception {
			List<File> files;
			synchronized (request) { files = new ArrayList<>(request.copies); }
			for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) {
				File file = files.get(fileIndex);
				long remaining = file.length();
				int chunkIndex = 0;
				try (InputStream input = new FileInputStream(file)) {
					// 49152 is a multiple of 3, so full blocks encode without Base64 padding. A
					// 100000-byte file is sent as 49152, 49152 and 1696 bytes, and only the third
					// is marked last.
					byte[] buffer = new byte[49152];
					int length;
					while ((length = input.read(buffer)) != -1) {
						if (request.cancelled) return;
						remaining -= length;
						String data = android.util.Base64.encodeToString(buffer, 0, length, android.util.Base64.NO_WRAP);
						String script = "window.__jsySupportPickerChunk && window.__jsySupportPickerChunk("
							+ JSONObject.quote(request.id) + "," + fileIndex + "," + (chunkIndex++) + ","
							+ JSONObject.quote(data) + "," + (remaining == 0) + ");";
						// The latch makes each chunk wait for the page's callback, so chunks
						// arrive one at a time in order. A 10-second stall aborts streaming.
						CountDownLatch latch = new CountDownLatch(1);
						MAIN.post(() -> {
							View view = binding.view.get();
							// A chunk that cannot be sent releases the latch at once, so the IO
							// thread never waits out the timeout for it.
							if (request.cancelled || binding.owners.isEmpty() || view == null || !trusted(view)) {
								latch.countDown();
								return;
							}
							try {
								evaluateValue(view, script, value -> latch.countDown());
							} catch (Exception ignored) {
								latch.countDown();
							}
						});
						if (!latch.await(10, TimeUnit.SECONDS)) throw new IllegalStateException();
					}
				}
			}
		}

		void cancel() {
			if (binding != null && request != null) deliver(binding, request, "cancel", "", null);
			returned = true;
			finish();
		}

		@Override
		protected void onDestroy() {
			// If the activity dies before the picker answered, the page still receives a
			// cancel.
			if (!returned && binding != null && request != null) deliver(binding, request, "cancel", "", null);
			super.onDestroy();
		}
	}

	// Marker exception that selects the size-specific error message.
	private static final class ImageTooLarge extends Exception {
	}
}
