package app.i18n;

import java.util.Arrays;

/**
 * English texts. LanguageTable reads text id n as TEXTS[n + 1]; TEXTS[0] is the
 * empty text it returns for an id outside the table (and for id -1). Only the ids the code shows
 * are filled; every other entry is empty. The other tables start from a copy of this one, so an
 * id they do not translate shows in English.
 */
public class EnglishTable {

    /**
     * The 675 slots hold ids -1 to 673, so id 673 sits at index 674.
     */
    public static final String[] TEXTS = new String[675];

    static {
        // Filled before any put, so every id not set below reads as "" and never as null.
        Arrays.fill(TEXTS, "");

        // Video mode dialog (GameSurfaceView): title for GL 2 / GL 1, and the restart notice.
        put(3, "Graphics settings");
        put(4, "Graphics settings (OpenGL ES 1)");
        put(15, "The game will now close. Start it again to use the new settings.");

        // Menu (GameScreen): button words, the currency and page titles, shop lines and popup.
        put(16, "Shop");
        put(17, "Help");
        put(18, "News");
        put(19, "Buy");
        // Each %d text is formatted with one number, so a translation must keep the %d.
        put(20, "Gold: %d");
        put(21, "World %d");
        put(22, "Upgrade %d");
        put(24, "Not enough gold.");
        put(25, "Exit the game? Tap to exit, back to stay.");
        put(26, "Lives: %d");
        // Takes two %d arguments, for example wave 3 of 10. Translations must keep both.
        put(27, "Wave %d/%d");
        put(28, "Victory! Tap to go on.");
        put(29, "Defeat. Tap to go on.");
        put(30, "Leave the battle? Tap to leave, back to stay.");

        // Tower and monster card (CardLevelScreen).
        put(41, "No gems left to place.");
        put(42, "Damage");
        put(43, "Speed");
        put(44, "Range");
        put(45, "Type");
        put(46, "Air");
        put(47, "Ground");
        // Tower set (tower column 21): 0 basic, bit 1 and bit 2 are bought in the shop.
        put(48, "Basic");
        put(49, "Advanced");
        put(50, "Elite");
        put(51, "DPS");
        // Damage types 0 to 8 (tower column 7).
        put(52, "Physical");
        // Damage type n uses id 52 + n, so type 8 is 60. Several types share "Special".
        put(53, "Special");
        put(54, "Fire");
        put(55, "Special");
        put(56, "Poison");
        put(57, "Ice");
        put(58, "Special");
        put(59, "Special");
        put(60, "Special");
        // Monster classes 1, 2 and 4 (monster column 22).
        put(61, "Class A");
        put(62, "Class B");
        put(63, "Class C");
        // Tower names and descriptions: 64 + type * 2 and 65 + type * 2, 29 types.
        for (int type = 0; type < 29; type++) {
            // Type 0 uses ids 64 and 65, and type 28 ends at 121, just before the monster block.
            put(64 + type * 2, "Tower " + (type + 1));
            // Only type 18 gets the support description.
            put(65 + type * 2, type == 18 ? "Supports nearby towers." : "Attacks monsters in range.");
        }
        // Monster names and the armour line: 122 + type * 3 and 124 + type * 3 (a %d format).
        for (int type = 0; type < 21; type++) {
            // Type 0 uses 122 and 124, and type 20 ends at 184. The ids 123 + type * 3 stay empty.
            put(122 + type * 3, "Monster " + (type + 1));
            put(124 + type * 3, "Armour: %d");
        }
        // Gem names, one per gem slot colour (GemPanel).
        put(187, "Red gem");
        put(188, "Violet gem");
        put(189, "Yellow gem");
        put(190, "Blue gem");
        put(191, "Green gem");
        put(192, "White gem");
        // Award plates: 241 + condition * 2, 26 conditions (UnlockChecker).
        for (int i = 0; i < 26; i++) {
            // Condition 25 ends at 291, and the even ids between the plates stay empty.
            put(241 + i * 2, "Achievement " + (i + 1));
        }

        // Help pages (LevelScreen).
        put(293, "Build towers beside the path to stop the monsters.");
        put(294, "Monsters walk from the entrance to the exit. Don't let them through!");
        put(295, "Tap a free spot and pick a tower card to build there.");
        put(296, "Every tower has its own damage type, speed and range.");
        put(297, "Some towers hit only ground, others only flyers.");
        put(298, "Monsters resist some damage types and are weak to others.");
        put(299, "Place gems in towers to make them stronger.");
        put(300, "Each map gives only a few gems of each colour.");
        put(301, "Fire melts ice, and ice puts out fire.");
        put(302, "Armour cuts down weak physical hits.");
        put(303, "Spend your rewards in the shop to unlock more towers.");
        put(304, "Monsters walk from the entrance to the exit. Don't let them through!");
        put(305, "Tap to go on.");
        put(309, "Win battles to open new maps.");
        put(310, "Harder maps give bigger rewards.");

        // Why a tower card can't be used (CardLevelScreen, TowerWorld.getDisabledReason).
        put(311, "Your level is too low for this tower.");
        put(312, "Buy the Advanced towers in the shop first.");
        put(313, "Buy the Elite towers in the shop first.");
        put(314, "No more towers of this kind can be built.");
        // Suffix of the damage per second value.
        put(317, "/s");

        // Licence dialogs (GameSurfaceView, dialog kind 6).
        put(327, "This copy is not licensed. Please buy the game from the Market.");
        put(328, "Market");
        put(329, "The licence could not be checked. Check your network connection.");
        put(330, "Exit");
        put(331, "Retry");
        put(332, "The licence check failed. Please install the game from the Market.");
        put(333, "The licence server did not answer. Please try again later.");

        // Buttons and the code activation messages (ServerSyncThread, DialogHelper).
        put(335, "OK");
        put(336, "Cancel");
        put(337, "Yes");
        put(338, "No");
        put(339, "Exit");
        put(340, "Later");
        put(343, "No network connection.");
        put(344, "Enter your code:");
        put(345, "Activation failed (error 2).");
        put(346, "Activation failed (error 3).");
        put(347, "Activation failed (error 4).");
        put(348, "Activation failed (error 5).");
        put(349, "Activation failed (error 6).");
        put(350, "Activation failed.");
        put(352, "The code was accepted, but the licence is not valid.");

        // Random praise (InformerScreen.showTitleMessage), 15 texts.
        put(368, "Well done!");
        // The 15 praise texts run from 368 to 382 without gaps.
        put(369, "Great!");
        put(370, "Excellent!");
        put(371, "Superb!");
        put(372, "Fantastic!");
        put(373, "Brilliant!");
        put(374, "Amazing!");
        put(375, "Awesome!");
        put(376, "Perfect!");
        put(377, "Impressive!");
        put(378, "Outstanding!");
        put(379, "Splendid!");
        put(380, "Magnificent!");
        put(381, "Marvellous!");
        put(382, "Wonderful!");

        // Splash screen title, split in two labels (LoadingScene).
        put(383, "Myth");
        put(384, "Defense");

        // Tutorial hints (InformerScreen.layoutData).
        put(385, "Tap here.");
        put(386, "Tap a free spot to build a tower.");
        put(387, "Pick a tower card.");
        put(388, "Tap a tower to see its card.");
        put(389, "Drag the map to look around.");
        put(390, "Start the next wave when you are ready.");
        put(391, "Tap here.");
        put(392, "Tap here.");
        put(393, "Tap here.");
        put(394, "Gems make towers stronger.");
        put(395, "Drag a gem onto a tower.");
        put(396, "Each gem colour gives a different bonus.");
        put(397, "Tap a gem in a tower to take it back.");
        put(398, "Tap here.");
        put(399, "Tap here.");
        put(400, "Tap here.");
        put(401, "Tap here.");
        put(402, "This monster resists this damage type!");
        put(403, "Fire and ice cancel each other out!");
        put(404, "Tap here.");
        put(405, "Tap here.");
        put(406, "Armour blocks weak physical hits!");
        put(407, "Slowing hurts this monster!");
        put(408, "This attack heals the monster!");
        put(409, "Tap here.");
        put(411, "Watch out for this monster!");

        // Expansion file download screen (XAPKDownloaderActivity).
        put(420, "Would you like to enable downloading over cellular connections? Depending on your data plan, this may cost you money.");
        // The German and Japanese tables leave 420 and 421 to this English text.
        put(421, "If you choose not to enable downloading over cellular connections, the download will automatically resume when Wi-Fi is available.");
        put(422, "Resume download");
        put(423, "Wi-Fi settings");
        put(427, "Pause");
        put(428, "Resume");
        put(437, "Downloading game data");
        put(438, "Time remaining");
        // %1$s takes one string argument, the speed, so translations must keep it.
        put(439, "%1$s KB/s");

        // Storage permission (main.onRequestPermissionsResult).
        put(668, "Permission granted. Please restart the game.");
        put(670, "The game needs storage access to keep your progress. Allow it?");
        put(672, "Open the app settings to allow storage access?");
        put(673, "Don't ask again");
    }

    private static void put(int id, String text) {
        // An id above 673 or below -1 falls outside the array and fails here.
        TEXTS[id + 1] = text;
    }
}
