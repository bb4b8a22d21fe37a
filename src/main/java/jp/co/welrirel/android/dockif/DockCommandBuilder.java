/*
 * Builds the explicit Intent that sends a command to the dock service's command receiver, through
 * a fluent chain such as newCommand().move().scenario(s).result(pi).getIntent(). Every nested
 * object writes into the one Intent owned by the builder, so each call in the chain adds or
 * replaces an extra on it. Reusing a builder keeps extras from earlier chains unless the same key
 * is written again; for example, SCENARIO stays after a later stop().
 */
package jp.co.welrirel.android.dockif;

import android.app.PendingIntent;
import android.content.Intent;

public class DockCommandBuilder {

    private Command.Search searchCommand;
    private Command.Move moveCommand;
    /**
     * Shared by every Command, Search, Move and Addition this builder creates, and addressed to a
     * fixed component in the constructor.
     */
    private Intent intent =
            new Intent("jp.co.welrirel.android.shrobodockservice.DOCK_COMMAND");

    public DockCommandBuilder() {
        intent.setClassName(DockIF.PKG_NAME, DockIF.COMMAND_RECEIVER_NAME);
    }


    /**
     * Returns a new Command over the same shared Intent, not a new Intent.
     */
    public Command newCommand() {
        return new Command();
    }


    public class Command {

        public Search search() {
            intent.putExtra("COMMAND", DockIF.CMD_SEARCH);
            searchCommand = new Search();

            return searchCommand;
        }


        public Move move() {
            intent.putExtra("COMMAND", DockIF.CMD_MOVE);
            moveCommand = new Move();

            return moveCommand;
        }


        public Addition stop() {
            intent.putExtra("COMMAND", DockIF.CMD_STOP);

            return new Addition();
        }


        public class Rotate {

            public class Speed {

                public class SpeedParam {
                }
            }
        }


        public class Search {

            public class Direction {

                /**
                 * Always stores DIRECTION = 1; no other value can be set through this chain.
                 */
                public Addition setDirection() {
                    intent.putExtra("DIRECTION", 1);

                    return new Addition();
                }
            }


            public Direction direction() {
                return new Direction();
            }

        }


        public class Move {

            public Addition scenario(DockScenario scenario) {
                intent.putExtra("SCENARIO", scenario);

                return new Addition();
            }

        }

    }


    public class Addition {

        /**
         * Returns the builder's own Intent instance, so later calls on the builder still change
         * it.
         */
        public Intent getIntent() {
            return intent;
        }


        public Addition packageName(String packageName) {
            intent.putExtra("PACKAGE_NAME", packageName);

            return this;
        }


        public Addition response(PendingIntent response) {
            intent.putExtra("RESPONSE", response);

            return this;
        }


        public Addition result(PendingIntent result) {
            intent.putExtra("RESULT", result);

            return this;
        }

    }

}
