/*
 * Keeps one access token per provider, GitHub or Gitee, in private SharedPreferences under the
 * keys "<provider>.token" and "<provider>.savedAt". list() reports each saved provider with only
 * the last four characters of its token visible. save and remove commit synchronously and return
 * the refreshed list. authorization builds the Basic auth header line that git sends.
 */
package com.dorrono.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Git 账号：GitHub 与 Gitee 的访问令牌，存在应用私有的 SharedPreferences 里，列表中只显示尾号。 */
final class GitAccountStore {
    private static final String PREFS = "mirai_git_accounts";
    /**
     * The only provider names accepted; every public operation checks against this list.
     */
    private static final List<String> PROVIDERS = Arrays.asList("github", "gitee");

    private final SharedPreferences prefs;

    GitAccountStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    JSONArray list() throws Exception {
        JSONArray accounts = new JSONArray();
        for (String provider : PROVIDERS) {
            String token = prefs.getString(provider + ".token", "");
            if (token.isEmpty()) continue;
            accounts.put(new JSONObject()
                    .put("provider", provider)
                    .put("tokenHint", "****" + token.substring(Math.max(0, token.length() - 4)))
                    .put("savedAt", prefs.getLong(provider + ".savedAt", 0L)));
        }
        return accounts;
    }

    JSONArray save(String provider, String token) throws Exception {
        requireProvider(provider);
        // Blank tokens are rejected, and the stored token is trimmed.
        if (token == null || token.trim().isEmpty()) throw new IllegalArgumentException("访问令牌不能为空");
        prefs.edit()
                .putString(provider + ".token", token.trim())
                .putLong(provider + ".savedAt", System.currentTimeMillis())
                .commit();
        return list();
    }

    JSONArray remove(String provider) throws Exception {
        requireProvider(provider);
        // Removing a provider that has nothing saved is allowed and just returns the current list.
        prefs.edit().remove(provider + ".token").remove(provider + ".savedAt").commit();
        return list();
    }

    /** The header line git sends; the user name is the one each provider takes for token auth. */
    String authorization(String provider) {
        requireProvider(provider);
        String token = prefs.getString(provider + ".token", "");
        if (token.isEmpty()) {
            throw new IllegalStateException("尚未保存 " + ("github".equals(provider) ? "GitHub" : "Gitee") + " 访问令牌");
        }
        // GitHub takes x-access-token as the user name and Gitee takes oauth2, with the token as
        // the password.
        String user = "github".equals(provider) ? "x-access-token" : "oauth2";
        // NO_WRAP keeps the Base64 on one line, so the header is never split.
        return "Authorization: Basic " + Base64.encodeToString(
                (user + ":" + token).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static void requireProvider(String provider) {
        if (!PROVIDERS.contains(provider)) throw new IllegalArgumentException("仅支持 GitHub 或 Gitee 账号");
    }
}
