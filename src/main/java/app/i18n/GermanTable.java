package app.i18n;

/**
 * German texts, laid out as in EnglishTable (text id n at TEXTS[n + 1]). It starts from
 * a copy of the English table, so an id not translated here shows in English.
 */
public class GermanTable {

    /**
     * This first read initializes EnglishTable, so the copy is complete. The clone keeps the
     * German puts out of the English array.
     */
    public static final String[] TEXTS = EnglishTable.TEXTS.clone();

    static {
        // Type n uses ids 64 + n * 2 and 65 + n * 2, and type 18 gets the support text.
        for (int type = 0; type < 29; type++) {
            put(64 + type * 2, "Turm " + (type + 1));
            put(65 + type * 2, type == 18 ? "Unterstützt Türme in der Nähe." : "Greift Monster in Reichweite an.");
        }
        // Monster type 20 ends at 184. The ids 123 + type * 3 stay empty, as in English.
        for (int type = 0; type < 21; type++) {
            put(122 + type * 3, "Monster " + (type + 1));
            put(124 + type * 3, "Rüstung: %d");
        }
        // Plates for conditions 0 to 25 land on ids 241 to 291.
        for (int i = 0; i < 26; i++) {
            put(241 + i * 2, "Erfolg " + (i + 1));
        }
        put(3, "Grafikeinstellungen");
        put(4, "Grafikeinstellungen (OpenGL ES 1)");
        put(15, "Das Spiel wird jetzt beendet. Starte es neu, um die neuen Einstellungen zu verwenden.");
        put(16, "Laden");
        put(17, "Hilfe");
        put(18, "Neuigkeiten");
        put(19, "Kaufen");
        // Keeps the %d that the gold amount is formatted into.
        put(20, "Gold: %d");
        put(21, "Welt %d");
        put(22, "Verbesserung %d");
        put(24, "Nicht genug Gold.");
        // Ids 26 to 30, 51, 317 and 328 fall back to the English text.
        put(25, "Spiel beenden? Tippe zum Beenden, Zurück zum Bleiben.");
        put(41, "Keine Edelsteine mehr übrig.");
        put(42, "Schaden");
        put(43, "Tempo");
        put(44, "Reichweite");
        put(45, "Typ");
        put(46, "Luft");
        put(47, "Boden");
        put(48, "Basis");
        put(49, "Fortgeschritten");
        put(50, "Elite");
        put(52, "Physisch");
        put(53, "Spezial");
        put(54, "Feuer");
        put(55, "Spezial");
        put(56, "Gift");
        put(57, "Eis");
        put(58, "Spezial");
        put(59, "Spezial");
        put(60, "Spezial");
        put(61, "Klasse A");
        put(62, "Klasse B");
        put(63, "Klasse C");
        put(187, "Roter Edelstein");
        put(188, "Violetter Edelstein");
        put(189, "Gelber Edelstein");
        put(190, "Blauer Edelstein");
        put(191, "Grüner Edelstein");
        put(192, "Weißer Edelstein");
        put(293, "Baue Türme am Weg, um die Monster aufzuhalten.");
        put(294, "Die Monster laufen vom Eingang zum Ausgang. Lass sie nicht durch!");
        put(295, "Tippe auf einen freien Platz und wähle eine Turmkarte.");
        put(296, "Jeder Turm hat seine eigene Schadensart, sein Tempo und seine Reichweite.");
        put(297, "Manche Türme treffen nur Boden, andere nur Luft.");
        put(298, "Monster widerstehen manchen Schadensarten und sind gegen andere schwach.");
        put(299, "Setze Edelsteine in Türme, um sie zu verstärken.");
        put(300, "Jede Karte gibt nur wenige Edelsteine jeder Farbe.");
        put(301, "Feuer schmilzt Eis, und Eis löscht Feuer.");
        put(302, "Rüstung schwächt zu schwache physische Treffer.");
        put(303, "Gib deine Belohnungen im Laden aus, um weitere Türme freizuschalten.");
        put(304, "Die Monster laufen vom Eingang zum Ausgang. Lass sie nicht durch!");
        put(305, "Tippe, um fortzufahren.");
        put(309, "Gewinne Schlachten, um neue Karten zu öffnen.");
        put(310, "Schwerere Karten bringen größere Belohnungen.");
        put(311, "Deine Stufe ist zu niedrig für diesen Turm.");
        put(312, "Kaufe zuerst die fortgeschrittenen Türme im Laden.");
        put(313, "Kaufe zuerst die Elite-Türme im Laden.");
        put(314, "Von dieser Art können keine weiteren Türme gebaut werden.");
        put(327, "Diese Kopie ist nicht lizenziert. Bitte kaufe das Spiel im Market.");
        put(329, "Die Lizenz konnte nicht geprüft werden. Prüfe deine Netzwerkverbindung.");
        put(330, "Beenden");
        put(331, "Wiederholen");
        put(332, "Die Lizenzprüfung ist fehlgeschlagen. Bitte installiere das Spiel aus dem Market.");
        put(333, "Der Lizenzserver antwortet nicht. Bitte versuche es später erneut.");
        put(335, "OK");
        put(336, "Abbrechen");
        put(337, "Ja");
        put(338, "Nein");
        put(339, "Beenden");
        put(340, "Später");
        put(343, "Keine Netzwerkverbindung.");
        put(344, "Gib deinen Code ein:");
        put(345, "Aktivierung fehlgeschlagen (Fehler 2).");
        put(346, "Aktivierung fehlgeschlagen (Fehler 3).");
        put(347, "Aktivierung fehlgeschlagen (Fehler 4).");
        put(348, "Aktivierung fehlgeschlagen (Fehler 5).");
        put(349, "Aktivierung fehlgeschlagen (Fehler 6).");
        put(350, "Aktivierung fehlgeschlagen.");
        put(352, "Der Code wurde angenommen, aber die Lizenz ist nicht gültig.");
        // All 15 praise ids are replaced.
        put(368, "Gut gemacht!");
        put(369, "Toll!");
        put(370, "Ausgezeichnet!");
        put(371, "Super!");
        put(372, "Fantastisch!");
        put(373, "Brillant!");
        put(374, "Erstaunlich!");
        put(375, "Großartig!");
        put(376, "Perfekt!");
        put(377, "Beeindruckend!");
        put(378, "Hervorragend!");
        put(379, "Prächtig!");
        put(380, "Grandios!");
        put(381, "Wunderbar!");
        put(382, "Wundervoll!");
        // Every "tap here" id is set separately. A missed one would show in English.
        put(385, "Tippe hier.");
        put(386, "Tippe auf einen freien Platz, um einen Turm zu bauen.");
        put(387, "Wähle eine Turmkarte.");
        put(388, "Tippe auf einen Turm, um seine Karte zu sehen.");
        put(389, "Ziehe die Karte, um dich umzusehen.");
        put(390, "Starte die nächste Welle, wenn du bereit bist.");
        put(391, "Tippe hier.");
        put(392, "Tippe hier.");
        put(393, "Tippe hier.");
        put(394, "Edelsteine machen Türme stärker.");
        put(395, "Ziehe einen Edelstein auf einen Turm.");
        put(396, "Jede Edelsteinfarbe gibt einen anderen Bonus.");
        put(397, "Tippe auf einen Edelstein im Turm, um ihn zurückzunehmen.");
        put(398, "Tippe hier.");
        put(399, "Tippe hier.");
        put(400, "Tippe hier.");
        put(401, "Tippe hier.");
        put(402, "Dieses Monster widersteht dieser Schadensart!");
        put(403, "Feuer und Eis heben sich auf!");
        put(404, "Tippe hier.");
        put(405, "Tippe hier.");
        put(406, "Rüstung blockt schwache physische Treffer!");
        put(407, "Verlangsamen verletzt dieses Monster!");
        put(408, "Dieser Angriff heilt das Monster!");
        put(409, "Tippe hier.");
        put(411, "Achtung vor diesem Monster!");
        // Ids 420 and 421 are not set, so the cellular question and its notice show in English.
        put(422, "Download fortsetzen");
        put(423, "WLAN-Einstellungen");
        put(427, "Pause");
        put(428, "Fortsetzen");
        put(437, "Spieldaten werden heruntergeladen");
        put(438, "Verbleibende Zeit");
        // %1$s must stay, and only the text around it may change.
        put(439, "%1$s KB/s");
        put(668, "Berechtigung erteilt. Bitte starte das Spiel neu.");
        put(670, "Das Spiel braucht Speicherzugriff, um deinen Fortschritt zu sichern. Erlauben?");
        put(672, "App-Einstellungen öffnen, um den Speicherzugriff zu erlauben?");
        put(673, "Nicht mehr fragen");
    }

    /**
     * Uses the same offset as EnglishTable.put: id n is stored at n + 1.
     */
    private static void put(int id, String text) {
        TEXTS[id + 1] = text;
    }
}
