/*
 * Builds four horizontal slide animations once, in the constructor, and hands them out through
 * getters. Each moves a view by one full width of itself over 600 ms with a decelerating ease, and
 * keeps the view at its end position. Two slide a view in from the left or right edge to its
 * place, and two slide it from its place out to the left or right.
 */
package com.syrerex.mob.xiaohua.utils;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class UtilAnimator {
	
	/**
	 * 从左侧滑入的动画
	 */
	private AnimationSet mASetPanOpenLeft_Right;

	/**
	 * 向左侧滑出的动画
	 */
	private AnimationSet mASetPanOpenLeft_Left;
	
	/**
	 * 向右侧滑出的动画
	 */
	private AnimationSet mASetPanOpenRight_Right;
	

	/**
	 * 从右侧滑入的动画
	 */
	private AnimationSet mASetPanOpenRight_Left;
	
	/**
	 * All four sets are built eagerly here, so each getter returns the same instance on every call
	 * rather than a new one.
	 */
	public UtilAnimator()
	{
		initASetPanOpenLeft_Right();
		this.initASetPanOpenLeft_Left();
		
		
		this.initASetPanOpenRight_Right();
		this.initASetPanOpenRight_Left();
	}
	
	
	
	/**
	 * 从左侧滑入的动画
	 */
	public AnimationSet getASetPanOpenLeft_Right(){
		return this.mASetPanOpenLeft_Right;
	}

	/**
	 * 向左侧滑出的动画
	 */
	public AnimationSet  getASetPanOpenLeft_Left(){
		return this.mASetPanOpenLeft_Left;
	}
	
	/**
	 * 向右侧滑出的动画
	 */
	public AnimationSet  getASetPanOpenRight_Right(){
		return this.mASetPanOpenRight_Right;
	}

	/**
	 * 从右侧滑入的动画
	 */
	public AnimationSet  getASetPanOpenRight_Left(){
		return this.mASetPanOpenRight_Left;
	}
	
	private  void initASetPanOpenLeft_Right() {
		// Passing true makes the set's DecelerateInterpolator apply to its child translation.
		mASetPanOpenLeft_Right = new AnimationSet(true);

		// With RELATIVE_TO_SELF, -1.0 means one of the view's own widths to the left, so a 300 px
		// wide view starts at x offset -300 and ends at 0, while both Y values stay 0.
		TranslateAnimation tran = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		tran.setDuration(600);
		tran.setFillAfter(true);

		mASetPanOpenLeft_Right.setInterpolator(new DecelerateInterpolator());
		mASetPanOpenLeft_Right.addAnimation(tran);
	}

	/**
	 * Unlike the other builders this one is public, and calling it again replaces the field with a
	 * new set.
	 */
	public void initASetPanOpenLeft_Left() {
		mASetPanOpenLeft_Left = new AnimationSet(true);

		TranslateAnimation tran = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		tran.setDuration(600);
		tran.setFillAfter(true);
		
		mASetPanOpenLeft_Left.setInterpolator(new DecelerateInterpolator());
		mASetPanOpenLeft_Left.addAnimation(tran);
	}
	
	private void initASetPanOpenRight_Right(){
		mASetPanOpenRight_Right = new AnimationSet(true);

		TranslateAnimation tran = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		tran.setDuration(600);
		tran.setFillAfter(true);
		
		mASetPanOpenRight_Right.setInterpolator(new DecelerateInterpolator());
		mASetPanOpenRight_Right.addAnimation(tran);
	}

	private void initASetPanOpenRight_Left(){
		mASetPanOpenRight_Left = new AnimationSet(true);

		TranslateAnimation tran = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		tran.setDuration(600);
		tran.setFillAfter(true);
		
		mASetPanOpenRight_Left.setInterpolator(new DecelerateInterpolator());
		mASetPanOpenRight_Left.addAnimation(tran);
	}
	
}
