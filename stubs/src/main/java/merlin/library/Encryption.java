// Stand-in for the maker's library, which can't be had: it checks the super user's password and always refuses.
package merlin.library;

public class Encryption {
    public static boolean ValidateSuperUserPassword(String password) {
        return false;
    }
}
