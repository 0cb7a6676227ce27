import com.nlf.calendar.I18n;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarTime;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.LunarUtil;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: writes the three almanac assets that AlmanacRepo reads, taken from the calendar library.
 * Walking 1990..2030 meets every (month branch, day 干支) pair, each always with the same answer.
 * Run by the build: java -cp <class path> build/AlmanacAssets.java <output dir>
 */
public class AlmanacAssets {
    /** AlmanacRepo.MODULE_IDS, in month-branch order 子..亥. */
    static final String[] MODULE_IDS = {
        "649d", "0fd9", "7f38", "abea", "d570", "0502", "8a7e", "c46a", "cdda", "ed8b", "b5f68", "f98c",
    };
    static final String ZHI = "子丑寅卯辰巳午未申酉戌亥";
    static final String[] POSITIONS = {
        "POSITION_XI", "POSITION_YANG_GUI", "POSITION_YIN_GUI", "POSITION_FU", "POSITION_FU_2",
        "POSITION_CAI", "POSITION_TAI_SUI_YEAR", "POSITION_TAI_MONTH", "POSITION_TAI_DAY",
    };

    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[0]);
        Files.createDirectories(out);
        List<Map<String, String>> byMonth = new ArrayList<>();
        for (int i = 0; i < 12; i++) byMonth.add(new TreeMap<>());
        Map<String, String> shichen = new TreeMap<>();
        for (Solar s = Solar.fromYmd(1990, 1, 1); s.getYear() <= 2030; s = s.next(1)) {
            Lunar l = s.getLunar();
            String gz = l.getDayInGanZhi();
            byMonth.get(ZHI.indexOf(l.getMonthZhi())).computeIfAbsent(gz, k -> "{\"yi\":" + arr(l.getDayYi())
                + ",\"ji\":" + arr(l.getDayJi()) + ",\"tianshen\":" + arr(List.of(l.getDayTianShen()))
                + ",\"heihuang\":" + arr(List.of(l.getDayTianShenType()))
                + ",\"jianchu\":" + arr(List.of(l.getZhiXing())) + "}");
            shichen.computeIfAbsent(gz, k -> hours(l));
        }
        Map<String, String> all = new LinkedHashMap<>();
        for (int i = 0; i < 12; i++) all.put(MODULE_IDS[i], obj(byMonth.get(i)));
        write(out.resolve("sst-almanac-all.json"), obj(all));
        write(out.resolve("sst-shichen.json"), obj(shichen));

        Map<String, String> positions = new LinkedHashMap<>();
        for (String name : POSITIONS) {
            List<String> texts = new ArrayList<>();
            // forDate reads the day tables 1-based, so the 60-day table gets the leading "" the others have.
            if (name.equals("POSITION_TAI_DAY")) texts.add("");
            for (String v : (String[]) LunarUtil.class.getField(name).get(null)) texts.add(text(v));
            positions.put(name, arr(texts));
        }
        write(out.resolve("position-tables.json"), obj(positions));
    }

    /** The 12 hours 子..亥; the late 子 (23:00) entry that getTimes() ends with is left out. */
    static String hours(Lunar l) {
        Map<String, String> m = new LinkedHashMap<>();
        for (LunarTime t : l.getTimes().subList(0, 12)) {
            m.put(t.getZhi(), "{\"jixiong\":" + str(t.getTianShenLuck()) + ",\"shichen\":" + arr(List.of(t.getGanZhi()))
                + ",\"chong\":" + arr(List.of(t.getChongDesc())) + ",\"sha\":" + arr(List.of(t.getSha()))
                + ",\"yi\":" + arr(t.getYi()) + ",\"ji\":" + arr(t.getJi()) + "}");
        }
        return obj(m);
    }

    /** An element may hold several i18n keys such as {bg.gen}; each becomes its text. */
    static String text(String v) {
        Matcher m = Pattern.compile("\\{([^}]+)}").matcher(v);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(I18n.getMessage(m.group(1))));
        return m.appendTail(sb).toString();
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String arr(List<String> items) {
        List<String> quoted = new ArrayList<>();
        for (String s : items) quoted.add(str(s));
        return "[" + String.join(",", quoted) + "]";
    }

    static String obj(Map<String, String> members) {
        List<String> parts = new ArrayList<>();
        members.forEach((k, v) -> parts.add(str(k) + ":" + v));
        return "{" + String.join(",", parts) + "}";
    }

    static void write(Path file, String json) throws Exception {
        Files.writeString(file, json, StandardCharsets.UTF_8);
    }
}
