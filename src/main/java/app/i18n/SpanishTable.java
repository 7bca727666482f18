package app.i18n;

/**
 * Spanish texts, laid out as in EnglishTable (text id n at TEXTS[n + 1]). It starts from
 * a copy of the English table, so an id not translated here shows in English.
 */
public class SpanishTable {

    public static final String[] TEXTS = EnglishTable.TEXTS.clone();

    static {
        for (int type = 0; type < 29; type++) {
            put(64 + type * 2, "Torre " + (type + 1));
            put(65 + type * 2, type == 18 ? "Apoya a las torres cercanas." : "Ataca a los monstruos a su alcance.");
        }
        for (int type = 0; type < 21; type++) {
            put(122 + type * 3, "Monstruo " + (type + 1));
            put(124 + type * 3, "Armadura: %d");
        }
        for (int i = 0; i < 26; i++) {
            put(241 + i * 2, "Logro " + (i + 1));
        }
        put(3, "Ajustes gráficos");
        put(4, "Ajustes gráficos (OpenGL ES 1)");
        put(15, "El juego se cerrará ahora. Vuelve a iniciarlo para usar los nuevos ajustes.");
        put(16, "Tienda");
        put(17, "Ayuda");
        put(18, "Noticias");
        put(19, "Comprar");
        put(20, "Oro: %d");
        put(21, "Mundo %d");
        put(22, "Mejora %d");
        put(24, "No tienes suficiente oro.");
        put(25, "¿Salir del juego? Toca para salir, atrás para quedarte.");
        put(41, "No quedan gemas por colocar.");
        put(42, "Daño");
        put(43, "Velocidad");
        put(44, "Alcance");
        put(45, "Tipo");
        put(46, "Aire");
        put(47, "Tierra");
        put(48, "Básica");
        put(49, "Avanzada");
        put(50, "Élite");
        put(52, "Físico");
        put(53, "Especial");
        put(54, "Fuego");
        put(55, "Especial");
        put(56, "Veneno");
        put(57, "Hielo");
        put(58, "Especial");
        put(59, "Especial");
        put(60, "Especial");
        put(61, "Clase A");
        put(62, "Clase B");
        put(63, "Clase C");
        put(187, "Gema roja");
        put(188, "Gema violeta");
        put(189, "Gema amarilla");
        put(190, "Gema azul");
        put(191, "Gema verde");
        put(192, "Gema blanca");
        put(293, "Construye torres junto al camino para detener a los monstruos.");
        put(294, "Los monstruos van de la entrada a la salida. ¡No los dejes pasar!");
        put(295, "Toca un lugar libre y elige una carta de torre.");
        put(296, "Cada torre tiene su tipo de daño, su velocidad y su alcance.");
        put(297, "Unas torres atacan por tierra, otras por aire.");
        put(298, "Los monstruos resisten algunos tipos de daño y son débiles ante otros.");
        put(299, "Pon gemas en las torres para hacerlas más fuertes.");
        put(300, "Cada mapa da solo unas pocas gemas de cada color.");
        put(301, "El fuego derrite el hielo y el hielo apaga el fuego.");
        put(302, "La armadura reduce los golpes físicos débiles.");
        put(303, "Gasta tus recompensas en la tienda para desbloquear más torres.");
        put(304, "Los monstruos van de la entrada a la salida. ¡No los dejes pasar!");
        put(305, "Toca para continuar.");
        put(309, "Gana batallas para abrir nuevos mapas.");
        put(310, "Los mapas más difíciles dan mayores recompensas.");
        put(311, "Tu nivel es demasiado bajo para esta torre.");
        put(312, "Primero compra las torres avanzadas en la tienda.");
        put(313, "Primero compra las torres de élite en la tienda.");
        put(314, "No se pueden construir más torres de este tipo.");
        put(327, "Esta copia no tiene licencia. Compra el juego en el Market.");
        put(329, "No se pudo comprobar la licencia. Revisa tu conexión de red.");
        put(330, "Salir");
        put(331, "Reintentar");
        put(332, "La comprobación de la licencia ha fallado. Instala el juego desde el Market.");
        put(333, "El servidor de licencias no responde. Inténtalo más tarde.");
        put(335, "Aceptar");
        put(336, "Cancelar");
        put(337, "Sí");
        put(338, "No");
        put(339, "Salir");
        put(340, "Más tarde");
        put(343, "No hay conexión de red.");
        put(344, "Introduce tu código:");
        put(345, "La activación ha fallado (error 2).");
        put(346, "La activación ha fallado (error 3).");
        put(347, "La activación ha fallado (error 4).");
        put(348, "La activación ha fallado (error 5).");
        put(349, "La activación ha fallado (error 6).");
        put(350, "La activación ha fallado.");
        put(352, "El código se aceptó, pero la licencia no es válida.");
        put(368, "¡Bien hecho!");
        put(369, "¡Genial!");
        put(370, "¡Excelente!");
        put(371, "¡Soberbio!");
        put(372, "¡Fantástico!");
        put(373, "¡Brillante!");
        put(374, "¡Increíble!");
        put(375, "¡Impresionante!");
        put(376, "¡Perfecto!");
        put(377, "¡Asombroso!");
        put(378, "¡Extraordinario!");
        put(379, "¡Espléndido!");
        put(380, "¡Magnífico!");
        put(381, "¡Maravilloso!");
        put(382, "¡Estupendo!");
        put(385, "Toca aquí.");
        put(386, "Toca un lugar libre para construir una torre.");
        put(387, "Elige una carta de torre.");
        put(388, "Toca una torre para ver su carta.");
        put(389, "Arrastra el mapa para mirar alrededor.");
        put(390, "Lanza la siguiente oleada cuando estés listo.");
        put(391, "Toca aquí.");
        put(392, "Toca aquí.");
        put(393, "Toca aquí.");
        put(394, "Las gemas hacen más fuertes las torres.");
        put(395, "Arrastra una gema a una torre.");
        put(396, "Cada color de gema da una bonificación distinta.");
        put(397, "Toca una gema de una torre para recuperarla.");
        put(398, "Toca aquí.");
        put(399, "Toca aquí.");
        put(400, "Toca aquí.");
        put(401, "Toca aquí.");
        put(402, "¡Este monstruo resiste este tipo de daño!");
        put(403, "¡El fuego y el hielo se anulan!");
        put(404, "Toca aquí.");
        put(405, "Toca aquí.");
        put(406, "¡La armadura bloquea los golpes físicos débiles!");
        put(407, "¡Ralentizar daña a este monstruo!");
        put(408, "¡Este ataque cura al monstruo!");
        put(409, "Toca aquí.");
        put(411, "¡Cuidado con este monstruo!");
        put(422, "Reanudar descarga");
        put(423, "Ajustes de Wi-Fi");
        put(427, "Pausa");
        put(428, "Reanudar");
        put(437, "Descargando datos del juego");
        put(438, "Tiempo restante");
        put(439, "%1$s KB/s");
        put(668, "Permiso concedido. Reinicia el juego.");
        put(670, "El juego necesita acceso al almacenamiento para guardar tu progreso. ¿Permitirlo?");
        put(672, "¿Abrir los ajustes de la aplicación para permitir el acceso al almacenamiento?");
        put(673, "No volver a preguntar");
    }

    private static void put(int id, String text) {
        TEXTS[id + 1] = text;
    }
}
