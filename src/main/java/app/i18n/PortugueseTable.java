package app.i18n;

/**
 * Portuguese texts, laid out as in EnglishTable (text id n at TEXTS[n + 1]). It starts from
 * a copy of the English table, so an id not translated here shows in English.
 */
public class PortugueseTable {

    public static final String[] TEXTS = EnglishTable.TEXTS.clone();

    static {
        for (int type = 0; type < 29; type++) {
            put(64 + type * 2, "Torre " + (type + 1));
            put(65 + type * 2, type == 18 ? "Apoia as torres próximas." : "Ataca os monstros ao alcance.");
        }
        for (int type = 0; type < 21; type++) {
            put(122 + type * 3, "Monstro " + (type + 1));
            put(124 + type * 3, "Armadura: %d");
        }
        for (int i = 0; i < 26; i++) {
            put(241 + i * 2, "Conquista " + (i + 1));
        }
        put(3, "Configurações gráficas");
        put(4, "Configurações gráficas (OpenGL ES 1)");
        put(15, "O jogo será fechado agora. Inicie-o novamente para usar as novas configurações.");
        put(16, "Loja");
        put(17, "Ajuda");
        put(18, "Notícias");
        put(19, "Comprar");
        put(20, "Ouro: %d");
        put(21, "Mundo %d");
        put(22, "Melhoria %d");
        put(24, "Ouro insuficiente.");
        put(25, "Sair do jogo? Toque para sair, voltar para ficar.");
        put(41, "Não há mais gemas para colocar.");
        put(42, "Dano");
        put(43, "Velocidade");
        put(44, "Alcance");
        put(45, "Tipo");
        put(46, "Ar");
        put(47, "Terra");
        put(48, "Básica");
        put(49, "Avançada");
        put(50, "Elite");
        put(52, "Físico");
        put(53, "Especial");
        put(54, "Fogo");
        put(55, "Especial");
        put(56, "Veneno");
        put(57, "Gelo");
        put(58, "Especial");
        put(59, "Especial");
        put(60, "Especial");
        put(61, "Classe A");
        put(62, "Classe B");
        put(63, "Classe C");
        put(187, "Gema vermelha");
        put(188, "Gema violeta");
        put(189, "Gema amarela");
        put(190, "Gema azul");
        put(191, "Gema verde");
        put(192, "Gema branca");
        put(293, "Construa torres ao lado do caminho para deter os monstros.");
        put(294, "Os monstros vão da entrada até a saída. Não os deixe passar!");
        put(295, "Toque num lugar livre e escolha uma carta de torre.");
        put(296, "Cada torre tem seu tipo de dano, sua velocidade e seu alcance.");
        put(297, "Algumas torres atacam por terra, outras pelo ar.");
        put(298, "Os monstros resistem a alguns tipos de dano e são fracos contra outros.");
        put(299, "Coloque gemas nas torres para deixá-las mais fortes.");
        put(300, "Cada mapa dá apenas algumas gemas de cada cor.");
        put(301, "O fogo derrete o gelo, e o gelo apaga o fogo.");
        put(302, "A armadura reduz os golpes físicos fracos.");
        put(303, "Gaste suas recompensas na loja para desbloquear mais torres.");
        put(304, "Os monstros vão da entrada até a saída. Não os deixe passar!");
        put(305, "Toque para continuar.");
        put(309, "Vença batalhas para abrir novos mapas.");
        put(310, "Mapas mais difíceis dão recompensas maiores.");
        put(311, "Seu nível é baixo demais para esta torre.");
        put(312, "Compre primeiro as torres avançadas na loja.");
        put(313, "Compre primeiro as torres de elite na loja.");
        put(314, "Não é possível construir mais torres deste tipo.");
        put(327, "Esta cópia não tem licença. Compre o jogo no Market.");
        put(329, "Não foi possível verificar a licença. Verifique sua conexão de rede.");
        put(330, "Sair");
        put(331, "Tentar de novo");
        put(332, "A verificação da licença falhou. Instale o jogo pelo Market.");
        put(333, "O servidor de licenças não responde. Tente novamente mais tarde.");
        put(335, "OK");
        put(336, "Cancelar");
        put(337, "Sim");
        put(338, "Não");
        put(339, "Sair");
        put(340, "Mais tarde");
        put(343, "Sem conexão de rede.");
        put(344, "Digite seu código:");
        put(345, "A ativação falhou (erro 2).");
        put(346, "A ativação falhou (erro 3).");
        put(347, "A ativação falhou (erro 4).");
        put(348, "A ativação falhou (erro 5).");
        put(349, "A ativação falhou (erro 6).");
        put(350, "A ativação falhou.");
        put(352, "O código foi aceito, mas a licença não é válida.");
        put(368, "Muito bem!");
        put(369, "Ótimo!");
        put(370, "Excelente!");
        put(371, "Soberbo!");
        put(372, "Fantástico!");
        put(373, "Brilhante!");
        put(374, "Incrível!");
        put(375, "Impressionante!");
        put(376, "Perfeito!");
        put(377, "Espantoso!");
        put(378, "Extraordinário!");
        put(379, "Esplêndido!");
        put(380, "Magnífico!");
        put(381, "Maravilhoso!");
        put(382, "Sensacional!");
        put(385, "Toque aqui.");
        put(386, "Toque num lugar livre para construir uma torre.");
        put(387, "Escolha uma carta de torre.");
        put(388, "Toque numa torre para ver sua carta.");
        put(389, "Arraste o mapa para olhar em volta.");
        put(390, "Inicie a próxima onda quando estiver pronto.");
        put(391, "Toque aqui.");
        put(392, "Toque aqui.");
        put(393, "Toque aqui.");
        put(394, "As gemas deixam as torres mais fortes.");
        put(395, "Arraste uma gema até uma torre.");
        put(396, "Cada cor de gema dá um bônus diferente.");
        put(397, "Toque numa gema de uma torre para recuperá-la.");
        put(398, "Toque aqui.");
        put(399, "Toque aqui.");
        put(400, "Toque aqui.");
        put(401, "Toque aqui.");
        put(402, "Este monstro resiste a este tipo de dano!");
        put(403, "O fogo e o gelo se anulam!");
        put(404, "Toque aqui.");
        put(405, "Toque aqui.");
        put(406, "A armadura bloqueia golpes físicos fracos!");
        put(407, "Desacelerar fere este monstro!");
        put(408, "Este ataque cura o monstro!");
        put(409, "Toque aqui.");
        put(411, "Cuidado com este monstro!");
        put(422, "Retomar download");
        put(423, "Configurações de Wi-Fi");
        put(427, "Pausar");
        put(428, "Retomar");
        put(437, "Baixando dados do jogo");
        put(438, "Tempo restante");
        put(439, "%1$s KB/s");
        put(668, "Permissão concedida. Reinicie o jogo.");
        put(670, "O jogo precisa de acesso ao armazenamento para guardar seu progresso. Permitir?");
        put(672, "Abrir as configurações do app para permitir o acesso ao armazenamento?");
        put(673, "Não perguntar de novo");
    }

    private static void put(int id, String text) {
        TEXTS[id + 1] = text;
    }
}
