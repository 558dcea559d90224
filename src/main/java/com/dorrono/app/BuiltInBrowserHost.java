/*
 * Keeps several BuiltInBrowser windows inside one Activity and FrameLayout, numbers them "w1",
 * "w2" and so on, and limits how many can exist at once using a preference clamped to between 1
 * and HARD_MAX_WINDOWS. It tracks two separate pointers: activeId, which agent commands without a
 * window ID act on, and focusedId, the window the human sees. Open calls go through humanTarget,
 * openNewWindow or spawn; closing a window moves either pointer to the last remaining window.
 * After each focus change, syncFocus marks exactly the focused window as active. The static tag
 * and putWindows helpers add window data to JSON replies.
 */
package com.dorrono.app;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多窗口宿主：把 N 个 {@link BuiltInBrowser} 摆进同一个 Activity、同一块 {@link FrameLayout}，
 * 统一管 ID 寻址、当前激活窗口与人类焦点窗口，以及窗口数上限。
 *
 * 每个窗口就是一个完整的 BuiltInBrowser，宿主只做三件事：发号（窗口 ID）、寻址
 * （把一个可选的 windowId 解析成具体窗口）、计数（上限）。
 *
 * 上限的理由见 {@link #capReason()}：每一个窗口都是一个独立的 Android WebView，
 * 过多同时存在会让系统直接回收整个应用。
 */
final class BuiltInBrowserHost {

    /**
     * maxWindows reads this preferences file and key, and falls back to DEFAULT_MAX_WINDOWS when
     * the key is missing or the read throws.
     */
    static final String PREFS = "mirai_builtin_browser";
    static final String KEY_MAX_WINDOWS = "maxWindows";
    static final int DEFAULT_MAX_WINDOWS = 3;

    /** 硬上限：无论偏好里存的是多少，生效的窗口数都不超过它。 */
    static final int HARD_MAX_WINDOWS = 6;

    /**
     * Single source of the over-the-cap rationale, used by the
     * over-cap error string so the explanation stays identical
     * wherever it is shown.
     */
    static String capReason() {
        return "每个窗口都是一个独立的 Android WebView"
                + "（独立的渲染进程与 JS 堆），是设备上"
                + "最贵的一类视图；同时驻留过多会让系统"
                + "直接回收整个应用，表现为"
                + "「开着开着应用自己没了」。";
    }

    private static final String TAG = "MiraiBrowserHost";

    /**
     * These three are handed unchanged to every BuiltInBrowser that spawn creates.
     */
    private final Activity activity;
    private final FrameLayout parent;
    private final McpStdioRuntime runtime;

    /** 保持插入顺序：按开窗先后排列。 */
    private final Map<String, BuiltInBrowser> windows = new LinkedHashMap<>();
    /** agent 当前操作的窗口；null = 还没有。 */
    private String activeId;
    /**
     * 人类"正在看的"窗口。与 {@link #activeId} 相互独立：agent 与人类可以分别
     * 落在不同的两个窗口上。
     */
    private String focusedId;
    /** 单调递增，窗口 ID 永不复用——agent 手里的旧 ID 失效时指向"已关闭"而不是"悄悄变成别的窗口"。 */
    private int sequence;

    /**
     * Every window reports element selections through notifyElementSelected, so replacing this
     * listener also affects windows that already exist; it may be null.
     */
    private Consumer<JSONObject> elementSelectionListener;

    BuiltInBrowserHost(Activity activity, FrameLayout parent, McpStdioRuntime runtime) {
        this.activity = activity;
        this.parent = parent;
        this.runtime = runtime;
    }

    void setElementSelectionListener(Consumer<JSONObject> listener) {
        elementSelectionListener = listener;
    }

    private void notifyElementSelected(JSONObject element) {
        // Reading the field once means the null check and the call use the same listener.
        Consumer<JSONObject> listener = elementSelectionListener;
        if (listener != null) listener.accept(element);
    }

    int maxWindows() {
        int configured = DEFAULT_MAX_WINDOWS;
        try {
            // Any failure while reading preferences leaves the default of 3 in place.
            configured = activity
                    .getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .getInt(KEY_MAX_WINDOWS, DEFAULT_MAX_WINDOWS);
        } catch (Throwable ignored) {
        }
        // 偏好值夹在 [1, HARD_MAX_WINDOWS] 之间。
        return Math.max(1, Math.min(configured, HARD_MAX_WINDOWS));
    }

    /** 还能不能再开一个窗口。 */
    boolean canOpen() {
        // Preferences are read again on every call, so a changed setting applies to the next open
        // without a restart.
        return windows.size() < maxWindows();
    }

    /**
     * 开窗入口：返回 null 表示窗口已达上限（调用方转成用户可读的"先关闭一个窗口"）。
     *
     * {@code newWindow=true} 显式开新窗口。否则：
     * 前台打开（{@code background=false}）导航人类焦点窗口并把它设为焦点；
     * 后台打开时复用还没有内容的 active 窗口，没有可复用的就开新窗口。
     */
    BuiltInBrowser openUrl(String url, boolean background, boolean newWindow) {
        if (newWindow) {
            return openNewWindow(url, background);
        }
        // A foreground open reuses the focused window and navigates it away from its current page
        // instead of adding a window.
        if (!background) {
            BuiltInBrowser target = humanTarget();
            // window() returns null only when no windows exist, so this null comes from
            // humanTarget's spawn path.
            if (target == null) return null;
            target.open(url, false);
            focus(target.windowId());
            return target;
        }
        // window() resolves through resolveId, so if activeId is stale this gets the last window
        // instead; assigning activeId below pins that resolved choice.
        BuiltInBrowser active = window(activeId);
        if (active != null && !active.hasContent()) {
            // A reused window gets a cascade level equal to its position in opening order; for
            // example, the second window opened gets 1.
            active.setFloatCascade(cascadeLevel(active));
            active.open(url, true);
            activeId = active.windowId();
            return active;
        }
        // Nothing blank is available to reuse, so this may return null at the cap.
        return openNewWindow(url, true);
    }

    /** 重载：默认 newWindow=false。 */
    BuiltInBrowser openUrl(String url, boolean background) {
        return openUrl(url, background, false);
    }

    /** 人类焦点窗口；没有窗口时在上限内新建一个，已达上限返回 null。 */
    private BuiltInBrowser humanTarget() {
        BuiltInBrowser target = window(focusedWindowId());
        if (target != null) return target;
        if (!canOpen()) return null;
        return spawn();
    }

    /**
     * 显式新窗口入口。上限检查在此处，调用方拿到 null 时应给用户解释上限。
     *
     * 前台打开时新窗口成为人类焦点；后台打开只在此前没有焦点窗口时才成为焦点。
     */
    BuiltInBrowser openNewWindow(String url, boolean background) {
        if (!canOpen()) return null;
        // 必须在 spawn() 之前取快照：spawn() 在没有焦点时会把新窗口设为焦点。
        boolean activateNow = focusedId == null;
        BuiltInBrowser window = spawn();
        // Example: if w1 is focused and w2 opens in the background, focus stays on w1 even though
        // spawn made w2 active; with no prior focus, w2 takes it.
        if (!background || activateNow) {
            focusedId = window.windowId();
        }
        // Runs before open so the window's active flag is already correct when loading begins.
        syncFocus();
        window.open(url, background);
        return window;
    }

    /** 新建一个窗口、登记并加载主页；它成为 active，没有焦点窗口时也成为焦点。 */
    private BuiltInBrowser spawn() {
        // Incremented before use, so the first ID is "w1"; it is never decremented, not even by
        // destroyAll.
        sequence += 1;
        String id = "w" + sequence;
        BuiltInBrowser window = new BuiltInBrowser(activity, parent, runtime);
        window.setWindowId(id);
        // Selections go through the host rather than straight to the listener.
        window.setElementSelectionListener(this::notifyElementSelected);
        // 错层按开序决定初始位置。
        window.setFloatCascade(windows.size());
        windows.put(id, window);
        activeId = id;
        if (focusedId == null) focusedId = id;
        // The home page loads only after the window is registered and the pointers are set.
        window.loadHome();
        return window;
    }

    /**
     * 在人类焦点窗口（没有时新建一个）里打开指定工作区，成功后把该窗口设为焦点。
     * 返回该窗口；达上限或工作区打不开时返回 null。
     */
    BuiltInBrowser openWorkspaceVisible(String workspaceName) {
        BuiltInBrowser target = humanTarget();
        if (target == null) return null;
        // A null result means the workspace failed to open; focus then stays where it was.
        if (target.openWorkspace(workspaceName) == null) return null;
        focus(target.windowId());
        return target;
    }

    /** 超上限的用户可读说明；末尾指出用哪个 API 能关掉一个窗口。 */
    String overCapError() {
        return "最多同时打开 " + maxWindows() + " 个内置浏览器窗口。"
                + capReason()
                + "请先关掉一个（browser_window_close，"
                + "不带 window 时关的是当前窗口）再打开新的。";
    }

    /**
     * 关闭一个窗口。id 为空 → 用当前 active；返回被关的 id。
     * 关掉的若是 active 或焦点窗口，过渡到剩下最末一个；最后一个也关掉了就 null。
     */
    String closeWindow(String windowId) {
        // An empty ID falls back to the active window; a non-empty unknown ID resolves to null, so
        // nothing is closed.
        String targetId = selectableId(windowId);
        if (targetId == null) return null;
        BuiltInBrowser popped = windows.remove(targetId);
        if (popped == null) return null;
        // The window is already out of the map, so a failing destroy still removes it from the
        // host.
        try {
            popped.destroy();
        } catch (Throwable ignored) {
        }
        // Example: with w1, w2 and w3 open and w3 active, closing w3 makes w2 active; closing w1
        // instead leaves w3 active.
        if (targetId.equals(activeId)) {
            activeId = windows.isEmpty() ? null : lastKey();
        }
        if (targetId.equals(focusedId)) {
            focusedId = windows.isEmpty() ? null : lastKey();
        }
        // Updates the remaining windows only; the closed one was removed first and is not touched.
        syncFocus();
        return targetId;
    }

    /**
     * 人类点击 tab → 这就是要展示的窗口：它既是人类焦点窗口，也成为 agent active；
     * 其余窗口被收起。
     */
    boolean focusWindow(String windowId) {
        String targetId = selectableId(windowId);
        if (targetId == null) return false;
        // focus moves both pointers, unlike selectWindow.
        focus(targetId);
        BuiltInBrowser target = windows.get(targetId);
        if (target != null) {
            target.reveal();
            concealOthers(targetId);
        }
        return true;
    }

    /**
     * 唤起人类焦点窗口：不存在窗口时在上限内新建，确保有主页，显示它并收起其他窗口。
     * 无法新建时返回 null。
     */
    BuiltInBrowser humanWindowForReveal() {
        // Despite the variable name, this holds the human focus window taken from focusedWindowId,
        // not activeId.
        BuiltInBrowser active = window(focusedWindowId());
        if (active == null) {
            if (!canOpen()) return null;
            active = spawn();
        }
        active.ensureHome();
        active.reveal();
        concealOthers(active.windowId());
        focus(active.windowId());
        return active;
    }

    /** 显式选择 agent 当前操作目标；只影响无 windowId 的 agent 命令。 */
    boolean selectWindow(String windowId) {
        String targetId = selectableId(windowId);
        if (targetId == null) return false;
        // Changes only activeId; focus and visibility stay as they are.
        activeId = targetId;
        return true;
    }

    private String selectableId(String windowId) {
        // Whitespace-only input counts as empty and gets the fallback; any other text must match
        // an existing ID after trimming.
        String id = windowId == null ? "" : windowId.trim();
        return id.isEmpty() ? resolveId(null) : resolveExplicitId(id);
    }

    /** 把可选 id 解析成确切窗口 ID；空或不存在 → 当前 active，再不行 → 最末窗口；没有窗口时 null。 */
    String resolveId(String windowId) {
        String id = windowId == null ? "" : windowId.trim();
        // Example: with w1 and w2 open and w1 active, "w9" resolves to "w1"; if no active window
        // is recorded, it resolves to "w2".
        if (!id.isEmpty() && windows.containsKey(id)) return id;
        if (activeId != null && windows.containsKey(activeId)) return activeId;
        return windows.isEmpty() ? null : lastKey();
    }

    /** 解析显式指定的窗口 ID；空字符串 / 不存在都归 null，
     *  不回落到 active——避免"显式写错 ID 时静默打到当前窗口"。 */
    String resolveExplicitId(String windowId) {
        String id = windowId == null ? "" : windowId.trim();
        if (id.isEmpty()) return null;
        if (!windows.containsKey(id)) return null;
        return id;
    }

    BuiltInBrowser window(String windowId) {
        String targetId = resolveId(windowId);
        return targetId == null ? null : windows.get(targetId);
    }

    BuiltInBrowser active() {
        return window(null);
    }

    String activeWindowId() {
        return resolveId(null);
    }

    /** 人类正在看的窗口；焦点窗口已不存在时回落到 {@link #resolveId}，没有窗口时返回 null。 */
    String focusedWindowId() {
        // If focusedId is null or stale, this falls back to active, then to the last window.
        if (focusedId != null && windows.containsKey(focusedId)) return focusedId;
        return resolveId(null);
    }

    JSONArray list() {
        JSONArray roster = new JSONArray();
        // This local shadows the field and holds the resolved ID, computed once before the loop.
        String activeId = activeWindowId();
        String focused = focusedWindowId();
        for (Map.Entry<String, BuiltInBrowser> entry : windows.entrySet()) {
            JSONObject item;
            // If reading one window's state fails, that window still gets an entry with id,
            // active, focused and error instead of dropping out of the list.
            try {
                JSONObject state = entry.getValue().state();
                item = new JSONObject();
                item.put("id", entry.getKey());
                item.put("active", entry.getKey().equals(activeId));
                // focused：人类正在看的那个；与 active 相互独立。
                item.put("focused", entry.getKey().equals(focused));
                item.put("url", state.optString("url", ""));
                item.put("title", state.optString("title", ""));
                item.put("loading", state.optBoolean("loading", false));
                item.put("visible", state.optBoolean("visible", false));
                item.put("panelVisible", state.optBoolean("panelVisible", false));
                // If state has no "floating" object, optJSONObject returns null, and org.json's
                // put with a null value leaves the key out.
                item.put("floating", state.optJSONObject("floating"));
            } catch (Throwable error) {
                item = new JSONObject();
                try {
                    item.put("id", entry.getKey());
                    item.put("active", entry.getKey().equals(activeId));
                    item.put("focused", entry.getKey().equals(focused));
                    item.put("error", "窗口状态读取失败：" + describe(error));
                } catch (Throwable ignored) {
                }
            }
            roster.put(item);
        }
        return roster;
    }

    int count() {
        return windows.size();
    }

    boolean isEmpty() {
        return windows.isEmpty();
    }

    private void focus(String id) {
        activeId = id;
        focusedId = id;
        syncFocus();
    }

    /** 把焦点广播给所有窗口：焦点窗口标记为活动，其它都取消。 */
    private void syncFocus() {
        // Resolves fallbacks too, so whenever windows exist exactly one is flagged, even if
        // focusedId is null.
        String focused = focusedWindowId();
        for (Map.Entry<String, BuiltInBrowser> entry : windows.entrySet()) {
            boolean shouldFocus = entry.getKey().equals(focused);
            try {
                entry.getValue().setWindowActive(shouldFocus);
            } catch (Throwable ignored) { /* 单窗口配置失败不连坐 */ }
        }
    }

    /** 收起除 keepId 之外的所有窗口。 */
    private void concealOthers(String keepId) {
        for (Map.Entry<String, BuiltInBrowser> entry : windows.entrySet()) {
            if (entry.getKey().equals(keepId)) continue;
            try {
                entry.getValue().conceal();
            } catch (Throwable ignored) {
            }
        }
    }

    /** 错层按开序：窗口在登记顺序中的位置；不在其中时为窗口总数。 */
    private int cascadeLevel(BuiltInBrowser browser) {
        int index = 0;
        // Compares by identity and counts in insertion order.
        for (BuiltInBrowser value : windows.values()) {
            if (value == browser) return index;
            index++;
        }
        return windows.size();
    }

    /**
     * 系统返回键：焦点窗口可见时关掉它并返回 true；没有窗口或焦点窗口不可见时返回 false，
     * 交给外层处理。
     */
    boolean handleBack() {
        BuiltInBrowser focus = window(focusedWindowId());
        if (focus == null) return false;
        if (!focus.isVisible()) return false;
        // A non-empty ID resolves exactly, so this closes the window just checked and returns
        // true.
        closeWindow(focusedWindowId());
        return true;
    }

    void onThemeChanged() {
        // Unlike onPause and onResume, this loop is not wrapped in try, so an exception ends it
        // and propagates.
        for (BuiltInBrowser browser : windows.values()) {
            browser.onThemeChanged();
        }
    }

    void onPause() {
        for (BuiltInBrowser browser : windows.values()) {
            try {
                browser.onPause();
            } catch (Throwable ignored) {
            }
        }
    }

    void onResume() {
        for (BuiltInBrowser browser : windows.values()) {
            try {
                browser.onResume();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 关闭除人类焦点窗口之外的所有窗口，释放它们的 WebView。
     * 先关没有内容的窗口，再关其余的。
     *
     * @return 本次关闭的窗口数。
     */
    int releaseBackgroundWindows() {
        String keep = focusedWindowId();
        List<String> victims = new ArrayList<>();
        // 第一轮：没有内容的窗口；第二轮：其余非焦点窗口。
        for (Map.Entry<String, BuiltInBrowser> entry : windows.entrySet()) {
            if (entry.getKey().equals(keep)) continue;
            if (!entry.getValue().hasContent()) victims.add(entry.getKey());
        }
        for (Map.Entry<String, BuiltInBrowser> entry : windows.entrySet()) {
            if (entry.getKey().equals(keep)) continue;
            if (victims.contains(entry.getKey())) continue;
            victims.add(entry.getKey());
        }
        // IDs are collected before any closing, so the map is never changed while it is being
        // iterated.
        for (String id : victims) closeWindow(id);
        // Counts every ID passed to closeWindow.
        return victims.size();
    }

    void destroyAll() {
        for (BuiltInBrowser window : windows.values()) {
            try {
                window.destroy();
            } catch (Throwable ignored) {
            }
        }
        // sequence is not reset, so IDs from before the clear are never handed out again.
        windows.clear();
        activeId = null;
        focusedId = null;
    }

    private String lastKey() {
        // LinkedHashMap has no direct way to get its last entry, so this walks every key and ends
        // on the most recently inserted one.
        String last = null;
        for (String key : windows.keySet()) last = key;
        return last;
    }

    private static String describe(Throwable error) {
        if (error == null) return "未知错误";
        String message = error.getMessage();
        // An empty or null message falls back to the exception's simple class name.
        return message == null || message.isEmpty() ? error.getClass().getSimpleName() : message;
    }

    /** 给 JSON 回执打上窗口 ID，返回原对象——供各处 API 回执链式调用（传入 null 时原样返回 null）。 */
    static JSONObject tag(JSONObject json, String windowId) {
        if (json == null) return null;
        try {
            // A null or empty window ID leaves the JSON unchanged; if put fails, the object is
            // still returned.
            if (windowId != null && !windowId.isEmpty()) json.put("window", windowId);
        } catch (Throwable ignored) {
        }
        return json;
    }

    /** 把窗口列表外加 {@code windowCount}、{@code maxWindows} 写进一个 JSON 回执。 */
    static void putWindows(JSONObject json, BuiltInBrowserHost host) {
        if (json == null || host == null) return;
        try {
            json.put("windows", host.list());
            json.put("windowCount", host.count());
            // Reads preferences again, so the reported cap reflects the current setting.
            json.put("maxWindows", host.maxWindows());
        } catch (Throwable ignored) {
        }
    }
}
