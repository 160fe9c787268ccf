/*
 * Named integer identifiers grouped by kind in two nested classes, Id and Layout, for code to
 * refer to by name.
 */
package rs.lib;

public final class Res {
	/**
	 * Each field is a static final int with a constant initializer, so Java inlines the value into
	 * every class that uses it. Changing a value here takes effect in callers only after they are
	 * recompiled. Identifiers are looked up by field name only; the numbers themselves carry no
	 * meaning to be computed from.
	 */
	public static final class Id {
		public static final int auto = 2131361870;
		public static final int dark = 2131362002;
		public static final int standard = 2131362515;
		public static final int terrain = 2131362535;
		public static final int text = 2131362536;
		public static final int light = 2131362252;
		public static final int seek_bar = 2131362471;
		public static final int icon_only = 2131362148;
		public static final int demote_rfc822_hostnames = 2131362018;
		public static final int center = 2131361931;
		public static final int omnibox_title_section = 2131362339;
		public static final int thing_proto = 2131362551;
		public static final int omnibox_url_section = 2131362340;
		public static final int index_entity_types = 2131362160;
		public static final int plain = 2131362362;
		public static final int url = 2131362615;
		public static final int adjust_height = 2131361845;
		public static final int satellite = 2131362432;
		public static final int icon_uri = 2131362149;
		public static final int intent_action = 2131362177;
		public static final int large_icon_uri = 2131362212;
		public static final int rfc822 = 2131362411;
		public static final int contact = 2131361967;
		public static final int preference_button = 2131362369;
		public static final int date = 2131362003;
		public static final int radio = 2131362394;
		public static final int none = 2131362331;
		public static final int wide = 2131362639;
		public static final int button = 2131361909;
		public static final int html = 2131362141;
		public static final int instant_message = 2131362176;
		public static final int hybrid = 2131362143;
		public static final int intent_extra_data = 2131362181;
		public static final int email = 2131362058;
		public static final int adjust_width = 2131361846;
		public static final int normal = 2131362332;
		public static final int match_global_nicknames = 2131362288;
		public static final int wrap_content = 2131362647;
		public static final int text2 = 2131362538;
		public static final int intent_data = 2131362179;
		public static final int demote_common_words = 2131362017;
		public static final int intent_activity = 2131362178;
		public static final int text1 = 2131362537;
		public static final int progressBar = 2131362382;
		public static final int intent_data_id = 2131362180;
	}
	/**
	 * A separate group of two identifiers. It uses the same inlined-constant rule as Id, so
	 * callers must be recompiled after any change.
	 */
	public static final class Layout {
		public static final int main = 2131493063;
		public static final int button_preference_layout = 2131492904;
	}
}
