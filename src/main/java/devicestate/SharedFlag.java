/*
 * Holds one process-wide boolean flag behind an eagerly created singleton. The flag starts false
 * until setEnabled changes it.
 */
package devicestate;

public class SharedFlag{

    private boolean enabled = false;
    private static SharedFlag instance = new SharedFlag();

    private SharedFlag(){}

    public static SharedFlag getInstance(){
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
