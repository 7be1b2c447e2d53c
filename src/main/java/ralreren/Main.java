/*
 * Program entry point whose main method has an empty body.
 */
package ralreren;

public class Main {

    public static void main(String[] args) {
    }
}
