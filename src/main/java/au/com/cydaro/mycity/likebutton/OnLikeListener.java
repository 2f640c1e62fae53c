/*
 * Pair of callbacks, each handed the LikeButton when it turns liked or unliked.
 */
package au.com.cydaro.mycity.likebutton;

public interface OnLikeListener
{

    void liked( LikeButton likeButton );

    void unLiked( LikeButton likeButton );

}
