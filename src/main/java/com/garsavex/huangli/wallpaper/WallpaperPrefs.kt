/*
 * Stores the wallpaper feature's settings in one private SharedPreferences file and applies the
 * rules that combine them. Each getter falls back to a default when its key is missing, and each
 * setter writes asynchronously with apply(). Theme picks start from the stored theme and random
 * scope, pass through nextRandomTheme or resolveDailyTheme, and are written back with setTheme.
 * The daily-update check works only if setStaticApplied and setLastAppliedDate are called after
 * each apply, because needsDailyUpdate compares the stored date key with today's.
 */
package com.garsavex.huangli.wallpaper

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

object WallpaperPrefs {

    /**
     * Renaming the file or any key orphans values already saved on installed devices, which then
     * read back as defaults.
     */
    private const val PREF_NAME = "huangli_wallpaper_prefs"
    private const val KEY_THEME = "theme_id"
    private const val KEY_PRO_ACTIVATED = "pro_activated"
    private const val KEY_PRO_CODE = "pro_code"
    private const val KEY_DEVICE_ID = "pro_device_id"
    private const val KEY_RANDOM_SCOPE = "random_scope"
    private const val KEY_TARGET = "apply_target"
    private const val KEY_AUTO_ROTATE = "auto_rotate_daily"
    private const val KEY_STATIC_APPLIED = "static_applied"
    private const val KEY_LAST_APPLIED_DATE = "last_applied_date"

    /**
     * Going through applicationContext makes every caller's context resolve to the same
     * application-wide file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored id falls back to CELADON_CRANE through
     * WallpaperTheme.fromId.
     */
    fun getTheme(ctx: Context): WallpaperTheme =
        WallpaperTheme.fromId(prefs(ctx).getString(KEY_THEME, WallpaperTheme.CELADON_CRANE.id))

    fun setTheme(ctx: Context, theme: WallpaperTheme) {
        prefs(ctx).edit().putString(KEY_THEME, theme.id).apply()
    }

    fun isProActivated(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_PRO_ACTIVATED, false)

    fun getProCode(ctx: Context): String? =
        prefs(ctx).getString(KEY_PRO_CODE, null)

    /**
     * A non-null code is stored whatever activated is. A null code keeps any saved code when
     * activating and deletes it when deactivating, so setProActivated(ctx, false) clears both the
     * flag and the code.
     */
    fun setProActivated(ctx: Context, activated: Boolean, code: String? = null) {
        val editor = prefs(ctx).edit()
        editor.putBoolean(KEY_PRO_ACTIVATED, activated)
        if (code != null) {
            editor.putString(KEY_PRO_CODE, code)
        } else if (!activated) {
            editor.remove(KEY_PRO_CODE)
        }
        editor.apply()
    }

    /** Stable per-install device id, created and stored on first use. */
    fun getOrCreateDeviceId(ctx: Context): String {
        val p = prefs(ctx)
        val existing = p.getString(KEY_DEVICE_ID, null)
        // A blank stored value is treated like a missing one and replaced.
        if (!existing.isNullOrBlank()) return existing

        // A dashless UUID string has 32 hex characters; keeping the first 20 and adding the prefix
        // gives a 23-character value.
        val id = UUID.randomUUID().toString().replace("-", "").take(20)
        val value = "hl_$id"
        p.edit().putString(KEY_DEVICE_ID, value).apply()
        return value
    }

    /**
     * Pro unlocks every theme; otherwise only entries with freeTrial set, which are PEARL and
     * CELADON_CRANE.
     */
    internal fun canUseTheme(theme: WallpaperTheme, isPro: Boolean): Boolean =
        isPro || theme.freeTrial

    internal fun canUseTarget(target: ApplyTarget, isPro: Boolean): Boolean =
        isPro || !target.requiresPro

    fun isThemeUnlocked(ctx: Context, theme: WallpaperTheme): Boolean =
        canUseTheme(theme, isProActivated(ctx))

    /**
     * Defaults to CURRENT_SEASON when nothing has been stored.
     */
    fun getRandomScope(ctx: Context): RandomScope =
        RandomScope.fromId(prefs(ctx).getString(KEY_RANDOM_SCOPE, RandomScope.CURRENT_SEASON.id))

    fun setRandomScope(ctx: Context, scope: RandomScope) {
        prefs(ctx).edit().putString(KEY_RANDOM_SCOPE, scope.id).apply()
    }

    /**
     * Picks a theme other than the stored one within the stored scope and persists it, so the next
     * getTheme returns the pick.
     */
    fun pickRandomOtherTheme(ctx: Context): WallpaperTheme {
        val chosen = nextRandomTheme(getTheme(ctx), getRandomScope(ctx))
        setTheme(ctx, chosen)
        return chosen
    }

    fun pickRandomInSeason(ctx: Context, season: WallpaperSeason): WallpaperTheme {
        val seasonThemes = season.themes()
        val current = getTheme(ctx)
        // If the stored theme belongs to another season, nothing is filtered out. If the season
        // held only the stored theme, the fallback pool lets that theme be picked again.
        val candidates = seasonThemes.filter { it != current }
        val pool = if (candidates.isNotEmpty()) candidates else seasonThemes
        val fresh = pool[Random.nextInt(pool.size)]
        setTheme(ctx, fresh)
        return fresh
    }

    /**
     * A seeded Random can be passed in to get repeatable picks.
     */
    internal fun nextRandomTheme(
        current: WallpaperTheme,
        scope: RandomScope = RandomScope.ALL_SEASONS,
        random: Random = Random
    ): WallpaperTheme {
        val pool = when (scope) {
            RandomScope.CURRENT_SEASON -> current.season.themes()
            RandomScope.ALL_SEASONS -> WallpaperTheme.entries
        }
        // Example: current GOLD with CURRENT_SEASON gives the four XUANMO themes, and dropping
        // GOLD leaves PEARL, INCENSE and JADE, each equally likely; ALL_SEASONS leaves seven.
        val candidates = pool.filter { it != current }
        return candidates[random.nextInt(candidates.size)]
    }

    /**
     * Rotates only when auto-rotate is on and Pro is active; otherwise it returns current, so free
     * users keep their chosen theme every day. isPro defaults to true.
     */
    internal fun resolveDailyTheme(
        current: WallpaperTheme,
        autoRotate: Boolean,
        scope: RandomScope = RandomScope.ALL_SEASONS,
        isPro: Boolean = true,
        random: Random = Random
    ): WallpaperTheme = if (autoRotate && isPro) {
        nextRandomTheme(current, scope, random)
    } else {
        current
    }

    /**
     * Defaults to LOCK_ONLY when nothing has been stored.
     */
    fun getApplyTarget(ctx: Context): ApplyTarget =
        ApplyTarget.fromId(prefs(ctx).getString(KEY_TARGET, ApplyTarget.LOCK_ONLY.id))

    fun setApplyTarget(ctx: Context, target: ApplyTarget) {
        prefs(ctx).edit().putString(KEY_TARGET, target.id).apply()
    }

    fun isAutoRotateDaily(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_AUTO_ROTATE, false)

    fun setAutoRotateDaily(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_AUTO_ROTATE, enabled).apply()
    }

    /** True once a static wallpaper has been applied. */
    fun isStaticApplied(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_STATIC_APPLIED, false)

    fun setStaticApplied(ctx: Context, applied: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_STATIC_APPLIED, applied).apply()
    }

    fun getLastAppliedDate(ctx: Context): String? =
        prefs(ctx).getString(KEY_LAST_APPLIED_DATE, null)

    fun setLastAppliedDate(ctx: Context, dateKey: String) {
        prefs(ctx).edit().putString(KEY_LAST_APPLIED_DATE, dateKey).apply()
    }

    /**
     * Formats in the device's default time zone, with Locale.US so the digits stay ASCII; the
     * zero-padded key is only ever compared for equality.
     */
    fun currentDateKey(now: Date = Date()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)

    /** True when a static wallpaper is applied and it was last applied on a day other than today. */
    fun needsDailyUpdate(ctx: Context, todayKey: String = currentDateKey()): Boolean {
        if (!isStaticApplied(ctx)) return false
        // A null stored date never equals todayKey, so an applied wallpaper with no recorded date
        // counts as due.
        return getLastAppliedDate(ctx) != todayKey
    }

    /**
     * Resolves which theme should be applied for a daily update, honoring auto-rotate,
     * Pro gating, and scope. Persists the new theme when it changes.
     */
    fun resolveThemeForDailyUpdate(ctx: Context): WallpaperTheme {
        // Theme, auto-rotate, scope and Pro state are read fresh from storage, so changes made
        // since the last run take effect at the next daily update.
        val resolved = resolveDailyTheme(
            current = getTheme(ctx),
            autoRotate = isAutoRotateDaily(ctx),
            scope = getRandomScope(ctx),
            isPro = isProActivated(ctx)
        )
        // The theme is written only when rotation chose a different one. The date is not recorded
        // here, so needsDailyUpdate stays true until setLastAppliedDate is called.
        if (resolved != getTheme(ctx)) {
            setTheme(ctx, resolved)
        }
        return resolved
    }
}
