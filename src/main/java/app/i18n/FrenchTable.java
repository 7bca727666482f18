package app.i18n;

/**
 * French texts, laid out as in EnglishTable (text id n at TEXTS[n + 1]). It starts from
 * a copy of the English table, so an id not translated here shows in English.
 */
public class FrenchTable {

    /**
     * Reading EnglishTable.TEXTS initializes that class first, so the copy already holds every
     * English text. clone gives this table its own array, so the puts below never touch the
     * English one.
     */
    public static final String[] TEXTS = EnglishTable.TEXTS.clone();

    static {
        // This uses the same id layout as English: type 0 at 64 and 65, and type 28 at 120 and
        // 121.
        for (int type = 0; type < 29; type++) {
            put(64 + type * 2, "Tour " + (type + 1));
            put(65 + type * 2, type == 18 ? "Soutient les tours voisines." : "Attaque les monstres à portée.");
        }
        // Monster names go at 122 + type * 3 and armour at 124 + type * 3. The armour text keeps
        // its %d.
        for (int type = 0; type < 21; type++) {
            put(122 + type * 3, "Monstre " + (type + 1));
            put(124 + type * 3, "Armure : %d");
        }
        // Award plates take ids 241 to 291, every second id.
        for (int i = 0; i < 26; i++) {
            put(241 + i * 2, "Succès " + (i + 1));
        }
        put(3, "Réglages graphiques");
        put(4, "Réglages graphiques (OpenGL ES 1)");
        put(15, "Le jeu va se fermer. Relancez-le pour appliquer les nouveaux réglages.");
        put(16, "Boutique");
        put(17, "Aide");
        put(18, "Nouvelles");
        put(19, "Acheter");
        // Keeps the single %d of the English text, which the number is formatted into.
        put(20, "Or : %d");
        put(21, "Monde %d");
        put(22, "Amélioration %d");
        put(24, "Pas assez d'or.");
        // Ids 26 to 30, 51, 317 and 328 are not set here, so they show in English.
        put(25, "Quitter le jeu ? Touchez pour quitter, retour pour rester.");
        put(41, "Plus aucune gemme à placer.");
        put(42, "Dégâts");
        put(43, "Vitesse");
        put(44, "Portée");
        put(45, "Type");
        put(46, "Air");
        put(47, "Sol");
        put(48, "Base");
        put(49, "Avancé");
        put(50, "Élite");
        put(52, "Physique");
        put(53, "Spécial");
        put(54, "Feu");
        put(55, "Spécial");
        put(56, "Poison");
        put(57, "Glace");
        put(58, "Spécial");
        put(59, "Spécial");
        put(60, "Spécial");
        put(61, "Classe A");
        put(62, "Classe B");
        put(63, "Classe C");
        put(187, "Gemme rouge");
        put(188, "Gemme violette");
        put(189, "Gemme jaune");
        put(190, "Gemme bleue");
        put(191, "Gemme verte");
        put(192, "Gemme blanche");
        put(293, "Construisez des tours le long du chemin pour arrêter les monstres.");
        put(294, "Les monstres vont de l'entrée à la sortie. Ne les laissez pas passer !");
        put(295, "Touchez un emplacement libre et choisissez une carte de tour.");
        put(296, "Chaque tour a son type de dégâts, sa vitesse et sa portée.");
        put(297, "Certaines tours visent le sol, d'autres les airs.");
        put(298, "Les monstres résistent à certains types de dégâts et sont faibles face à d'autres.");
        put(299, "Placez des gemmes dans les tours pour les renforcer.");
        put(300, "Chaque carte ne donne que quelques gemmes de chaque couleur.");
        put(301, "Le feu fait fondre la glace, et la glace éteint le feu.");
        put(302, "L'armure réduit les coups physiques trop faibles.");
        put(303, "Dépensez vos récompenses dans la boutique pour débloquer d'autres tours.");
        put(304, "Les monstres vont de l'entrée à la sortie. Ne les laissez pas passer !");
        put(305, "Touchez pour continuer.");
        put(309, "Gagnez des batailles pour ouvrir de nouvelles cartes.");
        put(310, "Les cartes plus difficiles rapportent plus.");
        put(311, "Votre niveau est trop bas pour cette tour.");
        put(312, "Achetez d'abord les tours avancées dans la boutique.");
        put(313, "Achetez d'abord les tours d'élite dans la boutique.");
        put(314, "Impossible de construire plus de tours de ce type.");
        put(327, "Cette copie n'a pas de licence. Veuillez acheter le jeu sur le Market.");
        put(329, "Impossible de vérifier la licence. Vérifiez votre connexion réseau.");
        put(330, "Quitter");
        put(331, "Réessayer");
        put(332, "La vérification de la licence a échoué. Veuillez installer le jeu depuis le Market.");
        put(333, "Le serveur de licences ne répond pas. Veuillez réessayer plus tard.");
        put(335, "OK");
        put(336, "Annuler");
        put(337, "Oui");
        put(338, "Non");
        put(339, "Quitter");
        put(340, "Plus tard");
        put(343, "Pas de connexion réseau.");
        put(344, "Entrez votre code :");
        put(345, "Échec de l'activation (erreur 2).");
        put(346, "Échec de l'activation (erreur 3).");
        put(347, "Échec de l'activation (erreur 4).");
        put(348, "Échec de l'activation (erreur 5).");
        put(349, "Échec de l'activation (erreur 6).");
        put(350, "Échec de l'activation.");
        put(352, "Le code a été accepté, mais la licence n'est pas valide.");
        // All praise ids from 368 to 382 are replaced, so none falls back to English.
        put(368, "Bien joué !");
        put(369, "Génial !");
        put(370, "Excellent !");
        put(371, "Superbe !");
        put(372, "Fantastique !");
        put(373, "Brillant !");
        put(374, "Incroyable !");
        put(375, "Formidable !");
        put(376, "Parfait !");
        put(377, "Impressionnant !");
        put(378, "Remarquable !");
        put(379, "Splendide !");
        put(380, "Magnifique !");
        put(381, "Merveilleux !");
        put(382, "Extraordinaire !");
        put(385, "Touchez ici.");
        put(386, "Touchez un emplacement libre pour construire une tour.");
        put(387, "Choisissez une carte de tour.");
        put(388, "Touchez une tour pour voir sa carte.");
        put(389, "Faites glisser la carte pour regarder autour.");
        put(390, "Lancez la vague suivante quand vous êtes prêt.");
        put(391, "Touchez ici.");
        put(392, "Touchez ici.");
        put(393, "Touchez ici.");
        put(394, "Les gemmes renforcent les tours.");
        put(395, "Faites glisser une gemme sur une tour.");
        put(396, "Chaque couleur de gemme donne un bonus différent.");
        put(397, "Touchez une gemme dans une tour pour la reprendre.");
        put(398, "Touchez ici.");
        put(399, "Touchez ici.");
        put(400, "Touchez ici.");
        put(401, "Touchez ici.");
        put(402, "Ce monstre résiste à ce type de dégâts !");
        put(403, "Le feu et la glace s'annulent !");
        put(404, "Touchez ici.");
        put(405, "Touchez ici.");
        put(406, "L'armure bloque les coups physiques faibles !");
        put(407, "Le ralentissement blesse ce monstre !");
        put(408, "Cette attaque soigne le monstre !");
        put(409, "Touchez ici.");
        put(411, "Attention à ce monstre !");
        // Both cellular texts are translated here, unlike in the German table.
        put(420, "Voulez-vous autoriser le téléchargement via le réseau mobile ? Selon votre forfait, cela peut vous coûter de l'argent.");
        put(421, "Si vous n'autorisez pas le téléchargement via le réseau mobile, il reprendra automatiquement dès que le Wi-Fi sera disponible.");
        put(422, "Reprendre le téléchargement");
        put(423, "Paramètres Wi-Fi");
        put(427, "Pause");
        put(428, "Reprendre");
        put(437, "Téléchargement des données du jeu");
        put(438, "Temps restant");
        // Only the unit is translated. %1$s must stay for the speed argument.
        put(439, "%1$s Ko/s");
        put(668, "Autorisation accordée. Veuillez relancer le jeu.");
        put(670, "Le jeu a besoin d'accéder au stockage pour conserver votre progression. L'autoriser ?");
        put(672, "Ouvrir les paramètres de l'application pour autoriser l'accès au stockage ?");
        put(673, "Ne plus demander");
    }

    /**
     * Writes into this class's own copy. An id above 673 or below -1 falls outside it.
     */
    private static void put(int id, String text) {
        TEXTS[id + 1] = text;
    }
}
