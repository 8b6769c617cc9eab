package dc;

import java.util.Map;

/** Stand-in for FlutterBoostRouteOptions (minified). */
public class r {
    private final String pageName;
    private final Map<String, Object> arguments;
    private final int requestCode;
    private final String uniqueId;

    private r(a_2 builder) {
        pageName = builder.pageName;
        arguments = builder.arguments;
        requestCode = builder.requestCode;
        uniqueId = builder.uniqueId;
    }

    /** arguments */
    public Map<String, Object> a() {
        return arguments;
    }

    /** pageName */
    public String b() {
        return pageName;
    }

    /** requestCode */
    public int c() {
        return requestCode;
    }

    /** uniqueId */
    public String d() {
        return uniqueId;
    }

    /** Builder */
    public static class a_2 {
        private String pageName;
        private Map<String, Object> arguments;
        private int requestCode;
        private String uniqueId;
        private boolean opaque = true;

        /** pageName */
        public a_2 i(String pageName) {
            this.pageName = pageName;
            return this;
        }

        /** arguments */
        @SuppressWarnings("unchecked")
        public a_2 f(Map<String, ?> arguments) {
            this.arguments = (Map<String, Object>) arguments;
            return this;
        }

        /** opaque */
        public a_2 h(boolean opaque) {
            this.opaque = opaque;
            return this;
        }

        /** uniqueId */
        public a_2 k(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        /** build */
        public r g() {
            return new r(this);
        }
    }
}
