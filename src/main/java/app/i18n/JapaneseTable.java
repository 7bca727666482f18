package app.i18n;

/**
 * Japanese texts, laid out as in EnglishTable (text id n at TEXTS[n + 1]). It starts from
 * a copy of the English table, so an id not translated here shows in English.
 */
public class JapaneseTable {

    /**
     * The copy is complete before these puts, so every id not set here shows in English.
     */
    public static final String[] TEXTS = EnglishTable.TEXTS.clone();

    static {
        for (int type = 0; type < 29; type++) {
            // Type n writes ids 64 + n * 2 and 65 + n * 2, as in the other tables.
            put(64 + type * 2, "タワー " + (type + 1));
            put(65 + type * 2, type == 18 ? "近くのタワーを支援する。" : "射程内のモンスターを攻撃する。");
        }
        for (int type = 0; type < 21; type++) {
            put(122 + type * 3, "モンスター " + (type + 1));
            put(124 + type * 3, "防御力: %d");
        }
        for (int i = 0; i < 26; i++) {
            put(241 + i * 2, "実績 " + (i + 1));
        }
        put(3, "グラフィック設定");
        put(4, "グラフィック設定 (OpenGL ES 1)");
        put(15, "ゲームを終了します。新しい設定を使うには、もう一度起動してください。");
        put(16, "ショップ");
        put(17, "ヘルプ");
        put(18, "ニュース");
        put(19, "購入");
        put(20, "ゴールド: %d");
        put(21, "ワールド %d");
        put(22, "アップグレード %d");
        put(24, "ゴールドが足りません。");
        put(25, "ゲームを終了しますか？タップで終了、戻るで続行します。");
        // Ids 41, 48 to 51, 61 to 63, and 293 to 314 stay in English.
        put(42, "攻撃力");
        put(43, "速度");
        put(44, "射程");
        put(45, "タイプ");
        put(46, "空中");
        put(47, "地上");
        put(52, "物理");
        put(53, "特殊");
        put(54, "炎");
        put(55, "特殊");
        put(56, "毒");
        put(57, "氷");
        put(58, "特殊");
        put(59, "特殊");
        put(60, "特殊");
        put(187, "赤の宝石");
        put(188, "紫の宝石");
        put(189, "黄の宝石");
        put(190, "青の宝石");
        put(191, "緑の宝石");
        put(192, "白の宝石");
        // Licence texts 327 to 329, 332 and 333 are not set, so they show in English.
        put(330, "終了");
        put(331, "再試行");
        put(335, "OK");
        put(336, "キャンセル");
        put(337, "はい");
        put(338, "いいえ");
        put(339, "終了");
        put(340, "後で");
        put(343, "ネットワークに接続されていません。");
        put(344, "コードを入力してください:");
        put(350, "アクティベーションに失敗しました。");
        put(368, "よくできました!");
        put(369, "すごい!");
        put(370, "素晴らしい!");
        put(371, "見事!");
        put(372, "最高!");
        put(373, "お見事!");
        put(374, "驚きだ!");
        put(375, "やった!");
        put(376, "完璧!");
        put(377, "すばらしい!");
        put(378, "抜群!");
        put(379, "あっぱれ!");
        put(380, "見事な腕前!");
        put(381, "さすが!");
        put(382, "ワンダフル!");
        // Hints 386 to 390, 394 to 397, 402, 403, 406 to 408 and 411 stay in English.
        put(385, "ここをタップ。");
        put(391, "ここをタップ。");
        put(392, "ここをタップ。");
        put(393, "ここをタップ。");
        put(398, "ここをタップ。");
        put(399, "ここをタップ。");
        put(400, "ここをタップ。");
        put(401, "ここをタップ。");
        put(404, "ここをタップ。");
        put(405, "ここをタップ。");
        put(409, "ここをタップ。");
        put(422, "ダウンロードを再開");
        put(423, "Wi-Fi設定");
        put(427, "一時停止");
        put(428, "再開");
        put(437, "ゲームデータをダウンロード中");
        put(438, "残り時間");
        // Keeps %1$s for the speed argument.
        put(439, "%1$s KB/s");
        put(673, "今後表示しない");
    }

    private static void put(int id, String text) {
        TEXTS[id + 1] = text;
    }
}
