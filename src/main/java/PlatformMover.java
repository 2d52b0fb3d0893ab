/**
 * Moves the GameCanvas platform chosen by platformIndex across its span on its own thread, 4
 * pixels per step, downward when its direction is 0 and upward otherwise, drawing and
 * synchronously repainting each step. For top 0 and bottom 64 it runs 16 steps, 64 pixels, then
 * flips the direction and clears platformMoving.
 */
class PlatformMover extends Thread {
    private final GameCanvas gameCanvas;

    PlatformMover(GameCanvas canvas) {
        gameCanvas = canvas;
    }

    public void run() {
        // Platform moving
        for (int l = 0; l < ((gameCanvas.platformBottom[gameCanvas.platformIndex] - gameCanvas.platformTop[gameCanvas.platformIndex]) / 16) * 4; l++)
        {
            if (gameCanvas.platformDir[gameCanvas.platformIndex] == 0)
            {
                gameCanvas.platformY[gameCanvas.platformIndex] = gameCanvas.platformY[gameCanvas.platformIndex] + 4;
            }else
            {
                gameCanvas.platformY[gameCanvas.platformIndex] = gameCanvas.platformY[gameCanvas.platformIndex] - 4;
            }

            gameCanvas.renderFrame();
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
        }
        gameCanvas.platformDir[gameCanvas.platformIndex] ^= 1;
        gameCanvas.platformMoving = false;
    }
}
