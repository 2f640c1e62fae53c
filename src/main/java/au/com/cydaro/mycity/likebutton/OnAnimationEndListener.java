/*
 * Callback handed the LikeButton whose animation has just ended.
 */
package au.com.cydaro.mycity.likebutton;

public interface OnAnimationEndListener
{
    void onAnimationEnd( LikeButton likeButton );
}
