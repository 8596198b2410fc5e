/*
 * Holds one notification's package name, title and text, as filled in by Gson from a JSON list.
 */
package modules;

public class ActiveNotificationObj {
    String pkg_name;
    String title;
    String text;
    public ActiveNotificationObj(String pkg, String title, String text){
        this.pkg_name = pkg;
        this.title = title;
        this.text = text;
    }
}
