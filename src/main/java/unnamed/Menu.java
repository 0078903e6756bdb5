/*
 * Builds the options form from the stored Settings, and on Play stores the chosen options, clears
 * the saved game's valid flag, writes the save and opens the game screen through ScreenManager.
 * Continue opens the game screen without touching the save, and Exit hands over to the game's
 * exit. The four choice groups map index by index onto the Settings fields, so the constructor and
 * commandAction must keep the same mapping.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Screen 2: the options, and Play, Continue (while a save is valid) and Exit. */
final class Menu extends Form implements CommandListener {
    final ChoiceGroup opponent = new ChoiceGroup("Opponent", Choice.EXCLUSIVE,
            new String[]{"Computer, level 1", "Computer, level 2", "Computer, level 3", "Two players"}, null);
    final ChoiceGroup side = new ChoiceGroup("Side", Choice.EXCLUSIVE, new String[]{"Blue", "Red"}, null);
    final ChoiceGroup timer = new ChoiceGroup("Turn timer", Choice.EXCLUSIVE, new String[]{"On", "Off"}, null);
    final ChoiceGroup pieces = new ChoiceGroup("Pieces", Choice.EXCLUSIVE, new String[]{"Normal", "Mirrored"}, null);
    final Command play = new Command("Play", Command.SCREEN, 1);
    final Command resume = new Command("Continue", Command.SCREEN, 2);
    final Command exit = new Command("Exit", Command.EXIT, 3);

    Menu() {
        super("Menu");
        Settings settings = Settings.get();
        // Opponent indices 0 to 2 are levels 1 to 3 and index 3 is two players: aiLevel 2 selects
        // index 1, aiLevel -1 selects index 3.
        opponent.setSelectedIndex(settings.aiLevel == -1 ? 3 : settings.aiLevel - 1, true);
        side.setSelectedIndex(settings.playerSide, true);
        timer.setSelectedIndex(settings.isTimerEnabled() ? 0 : 1, true);
        pieces.setSelectedIndex(settings.isMirrored() ? 1 : 0, true);
        append(opponent);
        append(side);
        append(timer);
        append(pieces);
        addCommand(play);
        // Continue is offered only while the stored save is marked valid.
        if (SaveData.get().valid) {
            addCommand(resume);
        }
        addCommand(exit);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == play) {
            int choice = opponent.getSelectedIndex();
            // Reverses the constructor's mapping: index 3 gives -1 and index 0 gives level 1; the
            // side index is the side byte, timer index 0 means on, pieces index 1 means mirrored.
            Settings.get().choose(choice == 3 ? -1 : choice + 1, (byte) side.getSelectedIndex(),
                    timer.getSelectedIndex() == 0, pieces.getSelectedIndex() == 1);
            SaveData save = SaveData.get();
            // The flag is cleared and written before the game screen opens.
            save.valid = false;
            save.save();
            ScreenManager.show(1);
        } else if (command == resume) {
            ScreenManager.show(1);
        } else if (command == exit) {
            Game.get().exit();
        }
    }
}
