/**
 * One scene of the game: GameManager creates it, shows and releases it, and BaseCanvas passes it
 * the frame updates, the drawing and the keys.
 */
public interface Screen {
    void show();

    void release();

    void update();

    void draw(SpriteSheet spriteSheet);

    void keyPressed(int key);

    void keyReleased(int key);

    void pause();

    void resume();
}
