package clark.tfsa;

import clark.fa.StringEnhancer;

public class TagAndTokenStringEnhancer implements StringEnhancer {
    public TagAndTokenStringEnhancer() {
    }

    public String enhanceString(String s) throws Exception {
        if (s.length() == 0) {
            return s;
        }
        if (s.charAt(0) == '<' && s.charAt(s.length() - 1) == '>') {
            return new StringBuffer().append('\u0001').append(s.substring(1,
                s.length() - 1)).append('\u0001').
                toString();
        }
        if (s.length() > 1 && (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"'
            || s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')) {
            return new StringBuffer().append('\u0003').append(s.substring(1,
                s.length() - 1)).append('\u0003').
                toString();
        }
        if (s.equals("$$")) {
            return "\u0005";
        }
        if (s.length() != 1 && s.charAt(0) == '$') {
            return new StringBuffer().append('\u0002').append(s.substring(1,
                s.length())).append('\u0002').toString();
        }
        if (s.length() == 1 && s.charAt(0) == '^') {
            return "\u0004";
        }
        if (s.charAt(0) < '\b') {
            return s;
        }
        throw new Exception(new StringBuffer().append("If ").append(s).append(
            " is Token Category, put '$' in front of it!").toString());
    }
}
