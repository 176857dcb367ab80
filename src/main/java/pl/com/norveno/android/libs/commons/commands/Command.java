package pl.com.norveno.android.libs.commons.commands;

/**
 * One action, run by executeCommand.
 */
public interface Command {

    void executeCommand();
}
