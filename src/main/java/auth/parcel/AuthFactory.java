package auth.parcel;

public abstract class AuthFactory {

    /**
     * Passes the fixed string "Auth" first, then the caller's strings unchanged.
     */
    public static F0.a_2 create(String... request) {
        return new F0.a_2("Auth", request);
    }
}
