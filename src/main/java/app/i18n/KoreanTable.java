package app.i18n;

/**
 * Korean texts, laid out as in EnglishTable (text id n at TEXTS[n + 1]). It starts from
 * a copy of the English table, so an id not translated here shows in English.
 */
public class KoreanTable {

    public static final String[] TEXTS = EnglishTable.TEXTS.clone();

    static {
        for (int type = 0; type < 29; type++) {
            put(64 + type * 2, "타워 " + (type + 1));
            put(65 + type * 2, type == 18 ? "주변 타워를 지원합니다." : "사정거리 안의 몬스터를 공격합니다.");
        }
        for (int type = 0; type < 21; type++) {
            put(122 + type * 3, "몬스터 " + (type + 1));
            put(124 + type * 3, "방어력: %d");
        }
        for (int i = 0; i < 26; i++) {
            put(241 + i * 2, "업적 " + (i + 1));
        }
        put(3, "그래픽 설정");
        put(4, "그래픽 설정 (OpenGL ES 1)");
        put(15, "게임이 종료됩니다. 새 설정을 적용하려면 다시 실행하세요.");
        put(16, "상점");
        put(17, "도움말");
        put(18, "뉴스");
        put(19, "구매");
        put(20, "골드: %d");
        put(21, "월드 %d");
        put(22, "업그레이드 %d");
        put(24, "골드가 부족합니다.");
        put(25, "게임을 종료할까요? 탭하면 종료하고, 뒤로 가기를 누르면 계속합니다.");
        put(42, "공격력");
        put(43, "속도");
        put(44, "사거리");
        put(45, "타입");
        put(46, "공중");
        put(47, "지상");
        put(52, "물리");
        put(53, "특수");
        put(54, "불");
        put(55, "특수");
        put(56, "독");
        put(57, "얼음");
        put(58, "특수");
        put(59, "특수");
        put(60, "특수");
        put(187, "빨간 보석");
        put(188, "보라 보석");
        put(189, "노란 보석");
        put(190, "파란 보석");
        put(191, "초록 보석");
        put(192, "하얀 보석");
        put(330, "종료");
        put(331, "다시 시도");
        put(335, "확인");
        put(336, "취소");
        put(337, "예");
        put(338, "아니요");
        put(339, "종료");
        put(340, "나중에");
        put(343, "네트워크에 연결되어 있지 않습니다.");
        put(344, "코드를 입력하세요:");
        put(350, "활성화에 실패했습니다.");
        put(368, "잘했어요!");
        put(369, "좋아요!");
        put(370, "훌륭해요!");
        put(371, "멋져요!");
        put(372, "환상적이에요!");
        put(373, "탁월해요!");
        put(374, "놀라워요!");
        put(375, "대단해요!");
        put(376, "완벽해요!");
        put(377, "인상적이에요!");
        put(378, "뛰어나요!");
        put(379, "근사해요!");
        put(380, "장엄해요!");
        put(381, "경이로워요!");
        put(382, "최고예요!");
        put(385, "여기를 누르세요.");
        put(391, "여기를 누르세요.");
        put(392, "여기를 누르세요.");
        put(393, "여기를 누르세요.");
        put(398, "여기를 누르세요.");
        put(399, "여기를 누르세요.");
        put(400, "여기를 누르세요.");
        put(401, "여기를 누르세요.");
        put(404, "여기를 누르세요.");
        put(405, "여기를 누르세요.");
        put(409, "여기를 누르세요.");
        put(422, "다운로드 재개");
        put(423, "Wi-Fi 설정");
        put(427, "일시 정지");
        put(428, "재개");
        put(437, "게임 데이터 다운로드 중");
        put(438, "남은 시간");
        put(439, "%1$s KB/s");
        put(673, "다시 묻지 않기");
    }

    private static void put(int id, String text) {
        TEXTS[id + 1] = text;
    }
}
